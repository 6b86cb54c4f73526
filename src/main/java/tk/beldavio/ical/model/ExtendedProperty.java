/*
 * Reads the distinct tag names attached to a calendar's events through the Calendar provider's
 * extended-properties table. Each tagged row's name is the tag prefix plus the calendar id. Its
 * value is the tag name and the event id joined by ">:<". getNameTag and getValueTag build those
 * two strings, and getTags queries on the first and splits the second.
 */
package tk.beldavio.ical.model;

import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.provider.proxy.BaseProvider;
import query.QueryBuilder;
import tk.beldavio.ical.model.models.AndroidCalendar;
import app.io.IoUtils;

public class ExtendedProperty {
	public static String _ID;
	public static String CALENDAR_ID;
	public static String EVENT_ID;
	public static String NAME;
	public static String VALUE;

	public static Uri CONTENT_URI;
	public static final String NAME_TAG = "icalimportexport_tag";

	static {
		belowICS();
		_ID = "_id";
		belowICS();
		CALENDAR_ID = "calendar_id";
		belowICS();
		EVENT_ID = "event_id";
		belowICS();
		NAME = "name";
		belowICS();
		VALUE = "value";
		CONTENT_URI = null;
		CONTENT_URI = CalendarContract.ExtendedProperties.CONTENT_URI;
	}

	public static List<String> getTags(BaseProvider provider, AndroidCalendar calendar) {
		Set<String> tags = new HashSet<>();
		Cursor cursor = null;
		try {
			// Fetches only the value column, for rows whose name equals this calendar's name tag.
			cursor = new QueryBuilder().setUri(CONTENT_URI).setProjection(VALUE).whereEquals(NAME, getNameTag(calendar)).build().query(provider);

			while (cursor.moveToNext()) {
				String[] splitValueTag = splitValueTag(cursor.getString(0));
				// Keeps the text before the separator, and the set drops a tag shared by several
				// events, so each tag appears once in the result.
				tags.add(splitValueTag[0]);
			}

		} finally {
			// Runs whether or not the query or the loop throws.
			IoUtils.closeQuietly(cursor);
		}

		return new ArrayList<>(tags);
	}

	public static String[] splitValueTag(String valueString) {
		// For example, "work>:<42" gives ["work", "42"], and a value with no separator gives a
		// single element.
		return valueString.split(">:<");
	}

	// Always false; the provider's column names are used unchanged
	private static boolean belowICS() {
		return false;
	}

	public static String getNameTag(AndroidCalendar calendar) {
		// For example, calendar id 3 gives "icalimportexport_tag3".
		return NAME_TAG + calendar.getId();
	}

	public static String getValueTag(String tagName, long eventId) {
		return tagName + ">:<" + eventId;
	}
}
