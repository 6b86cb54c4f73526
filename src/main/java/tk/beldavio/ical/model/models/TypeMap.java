/*
 * Classifies contract column names by value type in three sets. Each set is built lazily on first
 * request and then reused, so later calls return the same set instance. Building the sets reads
 * fields of Reminder, Attendee and Event, which initializes those classes first.
 */
package tk.beldavio.ical.model.models;

import java.util.HashSet;
import java.util.Set;

public class TypeMap {

	private static Set<String> FLOATS;
	private static Set<String> STRINGS;
	private static Set<String> LONGS;

	/**
	 * No column is added here, so this set starts empty.
	 */
	public static Set<String> getFloatMap() {
		if (FLOATS == null) {
			FLOATS = new HashSet<>();
		}

		return FLOATS;
	}

	public static Set<String> getLongMap() {
		if (LONGS == null) {
			LONGS = new HashSet<>();

			LONGS.add(Reminder._ID);
			LONGS.add(Reminder.EVENT_ID);
			LONGS.add(Reminder.METHOD);
			LONGS.add(Reminder.MINUTES);

			LONGS.add(Attendee.ATTENDEE_RELATIONSHIP);
			LONGS.add(Attendee.ATTENDEE_STATUS);
			LONGS.add(Attendee.ATTENDEE_TYPE);

			LONGS.add(Event.HAS_EXTENDED_PROPERTIES);
			LONGS.add(Event.ORIGINAL_ID);
			LONGS.add(Event.GUESTS_CAN_MODIFY);
			LONGS.add(Event.HAS_ALARM);
			LONGS.add(Event.STATUS);
			LONGS.add(Event.ORIGINAL_INSTANCE_TIME);
			LONGS.add(Event.DTSTART);
			LONGS.add(Event.DTEND);
			LONGS.add(Event.ALL_DAY);
			LONGS.add(Event.HAS_ATTENDEE_DATA);

		}
		return LONGS;
	}

	public static Set<String> getStringMap() {
		if (STRINGS == null) {
			STRINGS = new HashSet<>();

			STRINGS.add(Attendee.ATTENDEE_EMAIL);
			STRINGS.add(Attendee.ATTENDEE_NAME);

			STRINGS.add(Event.RDATE);
			STRINGS.add(Event.EXDATE);
			STRINGS.add(Event.EXRULE);
			STRINGS.add(Event.RRULE);
			STRINGS.add(Event.DURATION);
			STRINGS.add(Event.EVENT_END_TIMEZONE);
			STRINGS.add(Event.EVENT_TIMEZONE);
			STRINGS.add(Event.EVENT_LOCATION);
			STRINGS.add(Event.TITLE);
			STRINGS.add(Event.DESCRIPTION);
			STRINGS.add(Event.ORGANIZER);

			// Skipped below API 17, where the field is null, so no null entry is added here.
			if (Event.UID_2445 != null) {
				STRINGS.add(Event.UID_2445);
			}
		}
		return STRINGS;
	}

}
