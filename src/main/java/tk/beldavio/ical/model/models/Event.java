/*
 * Holds the event column names, integer codes and content URI of the platform calendar contract in
 * public static fields, assigned once at class initialization. A few names depend on the running
 * API level. Below level 14, ORIGINAL_ID and AVAILABILITY take fixed literal column names and
 * ACCESS_LEVEL is null. UID_2445 is null below level 17. TypeMap groups these names by value type,
 * and EVENT_ID_PROJECTION bundles the id and original instance time columns for queries.
 */
package tk.beldavio.ical.model.models;

import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract.Events;

public class Event {

	public static String HAS_EXTENDED_PROPERTIES;
	/**
	 * A plain literal not taken from the contract, so it is the same on every API level.
	 */
	public static String UID_FALLBACK_PROPERTY_NAME;

	public static String ORIGINAL_ID;;
	public static String GUESTS_CAN_MODIFY;
	public static String _ID;
	public static String HAS_ALARM;
	public static String STATUS;
	public static int STATUS_TENTATIVE;
	public static int STATUS_CONFIRMED;
	public static int STATUS_CANCELED;
	public static String ORIGINAL_INSTANCE_TIME;
	public static String ORIGINAL_ALL_DAY;
	public static String RDATE;
	public static String EXDATE;
	public static String EXRULE;
	public static String RRULE;
	public static String DURATION;
	public static String EVENT_END_TIMEZONE;
	public static String EVENT_TIMEZONE;
	public static String EVENT_LOCATION;
	public static String TITLE;
	public static String DESCRIPTION;
	public static String ORGANIZER;
	public static String CALENDAR_ID;
	public static String UID_2445;
	public static String DELETED;
	public static String DTSTART;
	public static String DTEND;
	public static String ALL_DAY;
	public static String HAS_ATTENDEE_DATA;
	public static String AVAILABILITY;
	public static int AVAILABILITY_BUSY;
	public static int AVAILABILITY_FREE;
	public static int AVAILABILITY_TENTATIVE;
	public static String ACCESS_LEVEL;
	public static int ACCESS_LEVEL_DEFAULT;
	public static int ACCESS_LEVEL_CONFIDENTIAL;
	public static int ACCESS_LEVEL_PRIVATE;
	public static int ACCESS_LEVEL_PUBLIC;
	public static String DIRTY;
	public static String SYNC_ETAG;
	public static String SYNC_HREF;
	public static String SYNC_NOTDELETETAG;
	public static String _SYNC_ID;
	public static final String[] EVENT_ID_PROJECTION;

	static {
		// belowICS() is evaluated before most assignments; its result is only used where it selects the value
		belowICS();
		HAS_EXTENDED_PROPERTIES = Events.HAS_EXTENDED_PROPERTIES;
		UID_FALLBACK_PROPERTY_NAME = "iCalUid2445";

		// Only the belowICS() checks whose result picks a value change anything; for example, on
		// API 10 this yields "originalEvent", and on API 14 or later it yields the contract name.
		ORIGINAL_ID = belowICS() ? "originalEvent" : Events.ORIGINAL_ID;

		belowICS();
		GUESTS_CAN_MODIFY = Events.GUESTS_CAN_MODIFY;

		belowICS();
		_ID = Events._ID;

		belowICS();
		HAS_ALARM = Events.HAS_ALARM;

		belowICS();
		STATUS = Events.STATUS;

		belowICS();
		STATUS_TENTATIVE = Events.STATUS_TENTATIVE;

		belowICS();
		STATUS_CONFIRMED = Events.STATUS_CONFIRMED;

		belowICS();
		STATUS_CANCELED = Events.STATUS_CANCELED;

		belowICS();
		ORIGINAL_INSTANCE_TIME = Events.ORIGINAL_INSTANCE_TIME;

		belowICS();
		ORIGINAL_ALL_DAY = Events.ORIGINAL_ALL_DAY;

		belowICS();
		RDATE = Events.RDATE;

		belowICS();
		EXDATE = Events.EXDATE;

		belowICS();
		EXRULE = Events.EXRULE;

		belowICS();
		RRULE = Events.RRULE;

		belowICS();
		DURATION = Events.DURATION;

		belowICS();
		EVENT_END_TIMEZONE = Events.EVENT_END_TIMEZONE;

		belowICS();
		EVENT_TIMEZONE = Events.EVENT_TIMEZONE;

		belowICS();
		EVENT_LOCATION = Events.EVENT_LOCATION;

		belowICS();
		TITLE = Events.TITLE;

		belowICS();
		DESCRIPTION = Events.DESCRIPTION;

		belowICS();
		ORGANIZER = Events.ORGANIZER;

		belowICS();
		CALENDAR_ID = Events.CALENDAR_ID;

		// Example: on API 16 this is null, so callers must check it before use; TypeMap adds it to
		// its string set only when it is non-null.
		UID_2445 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? Events.UID_2445
				: null;

		belowICS();
		DELETED = Events.DELETED;

		belowICS();
		DTSTART = Events.DTSTART;

		belowICS();
		DTEND = Events.DTEND;

		belowICS();
		ALL_DAY = Events.ALL_DAY;

		belowICS();
		HAS_ATTENDEE_DATA = Events.HAS_ATTENDEE_DATA;

		AVAILABILITY = belowICS() ? "transparency" : Events.AVAILABILITY;

		belowICS();
		AVAILABILITY_BUSY = Events.AVAILABILITY_BUSY;

		belowICS();
		AVAILABILITY_FREE = Events.AVAILABILITY_FREE;

		belowICS();
		AVAILABILITY_TENTATIVE = Events.AVAILABILITY_TENTATIVE;

		// A caller that uses this as a column name gets null below API 14.
		ACCESS_LEVEL = belowICS() ? null : Events.ACCESS_LEVEL;

		belowICS();
		ACCESS_LEVEL_DEFAULT = Events.ACCESS_DEFAULT;

		belowICS();
		ACCESS_LEVEL_CONFIDENTIAL = Events.ACCESS_CONFIDENTIAL;

		belowICS();
		ACCESS_LEVEL_PRIVATE = Events.ACCESS_PRIVATE;

		belowICS();
		ACCESS_LEVEL_PUBLIC = Events.ACCESS_PUBLIC;

		belowICS();
		DIRTY = Events.DIRTY;

		belowICS();
		// The three generic sync data columns are given the meanings in these field names:
		// SYNC_DATA1, SYNC_DATA2 and SYNC_DATA3, in that order.
		SYNC_ETAG = Events.SYNC_DATA1;

		belowICS();
		SYNC_HREF = Events.SYNC_DATA2;

		belowICS();
		SYNC_NOTDELETETAG = Events.SYNC_DATA3;

		belowICS();
		_SYNC_ID = Events._SYNC_ID;

		// Must stay after the _ID and ORIGINAL_INSTANCE_TIME assignments; if it were placed
		// earlier, the array would hold nulls.
		EVENT_ID_PROJECTION = new String[] { _ID, ORIGINAL_INSTANCE_TIME };

	}

	/**
	 * Read from the platform class when this class is initialized, after the static block has run.
	 */
	public static Uri CONTENT_URI = Events.CONTENT_URI;

	private static boolean belowICS() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

}
