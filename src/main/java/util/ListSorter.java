package util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Sorts lists in place (a stable sort, so equal items keep their order) and wraps one item in a
 * list.
 */
public final class ListSorter {

    private ListSorter() {
    }

    public static <T> void sort(List<T> list, Comparator<? super T> comparator) {
        Collections.sort(list, comparator);
    }

    /**
     * Sorts by the items' natural order.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void sort(List list) {
        Collections.sort(list);
    }

    /**
     * A modifiable list holding just the item.
     */
    public static <T> List<T> listOf(T item) {
        List<T> list = new ArrayList<>(1);
        list.add(item);
        return list;
    }
}
