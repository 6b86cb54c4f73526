package dates;

import java.text.DateFormatSymbols;

/**
 * Weekday names in the default locale.
 */
public final class Weekdays {

    private Weekdays() {
    }

    /**
     * The short weekday names indexed by Calendar's DAY_OF_WEEK: eight entries, the first empty,
     * then Sunday to Saturday.
     */
    public static String[] getNames() {
        return DateFormatSymbols.getInstance().getShortWeekdays();
    }
}
