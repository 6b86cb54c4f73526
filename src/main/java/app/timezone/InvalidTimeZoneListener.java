/*
 * Callbacks receiving the original zone and, for the two choices, the picked zone ID.
 */
package app.timezone;

import net.fortuna.ical4j.model.TimeZone;

public interface InvalidTimeZoneListener {
    void onClosed(TimeZone timeZone);

    void onPrimaryChoice(TimeZone timeZone, String timeZoneId);

    void onSecondaryChoice(TimeZone timeZone, String timeZoneId);
}
