package util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Array to list conversion.
 */
public final class ListUtils {

    private ListUtils() {
    }

    /**
     * A new modifiable list with the array's items in order; empty for null.
     */
    @SafeVarargs
    public static <T> List<T> toList(T... items) {
        List<T> list = new ArrayList<>();
        if (items != null) {
            Collections.addAll(list, items);
        }
        return list;
    }
}
