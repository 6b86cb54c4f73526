package tk.beldavio.ical.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the preference keys of PreferencesGen. Key names the type of the value stored under the
 * marked key ("boolean", "Boolean", "int", "Int", "long", "Long", "String"). Read by no code at
 * run time, so it is kept in the source only.
 */
public final class MetaGenerator {

    private MetaGenerator() {
    }

    @Retention(RetentionPolicy.SOURCE)
    @Target(ElementType.FIELD)
    public @interface Key {
        String value();
    }
}
