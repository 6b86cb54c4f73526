/*
 * Represents one reminder as an offset in milliseconds plus a method code. It turns a list of
 * reminders into a compact string and back, writing each entry as "ms,method" and joining entries
 * with colons. toContentValues builds a reminder row for a given event, using the column names and
 * method codes copied from the platform contract in the static block.
 */
package tk.beldavio.ical.model.models;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Reminder implements Serializable {

	public static final String MINUTES;
	private static final long serialVersionUID = 1L;
	public static final String _ID;
	public static final String METHOD;
	public static final String EVENT_ID;
	private static final Logger LOGGER = LoggerFactory.getLogger("tk.beldavio.ical.model.models.Reminder");

	public static final int METHOD_DEFAULT;
	public static final int METHOD_ALERT;
	public static final int METHOD_SMS;
	public static final int METHOD_EMAIL;
	static {
		// belowICS() is evaluated before each assignment; its result is not used here
		belowICS();
		_ID = Reminders._ID;

		belowICS();
		EVENT_ID = Reminders.EVENT_ID;

		belowICS();
		MINUTES = Reminders.MINUTES;

		belowICS();
		METHOD = Reminders.METHOD;

		belowICS();
		METHOD_DEFAULT = Reminders.METHOD_DEFAULT;

		belowICS();
		METHOD_ALERT = Reminders.METHOD_ALERT;

		belowICS();
		METHOD_SMS = Reminders.METHOD_SMS;

		belowICS();
		METHOD_EMAIL = Reminders.METHOD_EMAIL;

	}

	/**
	 * Must follow the static block, because the final fields it reads are assigned there and the
	 * compiler rejects reading them before that.
	 */
	public static final String[] REMINDER_PROJECTION = new String[] { EVENT_ID, METHOD, MINUTES, _ID };

	public static Uri CONTENT_URI = Reminders.CONTENT_URI;

	private static boolean belowICS() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	/**
	 * Null or empty input gives an empty list. A malformed entry, such as one without a comma or
	 * with a non-numeric part, throws an exception instead of being skipped.
	 */
	public static ArrayList<Reminder> deserialize(String serialized) {
		ArrayList<Reminder> reminders = new ArrayList<Reminder>();
		if (TextUtils.isEmpty(serialized)) {
			return new ArrayList<Reminder>();
		}
		String[] entries = serialized.split(":");

		for (String entry : entries) {
			String[] parts = entry.split(",");
			reminders.add(new Reminder(Long.parseLong(parts[0]), Integer.parseInt(parts[1])));
		}

		return reminders;
	}

	/**
	 * Example: reminders (900000, 1) and (0, 2) give "900000,1:0,2". An empty or null list gives
	 * "", which deserialize turns back into an empty list.
	 */
	public static String serialize(final List<Reminder> reminders) {
		if (reminders == null) {
			return "";
		}
		StringBuilder builder = new StringBuilder();

		for (Reminder reminder : reminders) {
			if (builder.length() > 0) {
				builder.append(":");
			}
			builder.append(reminder.getTimeInMs());
			builder.append(",");
			builder.append(reminder.getMethod());
		}
		return builder.toString();
	}

	private long timeInMs;
	private int method;

	public Reminder(long timeInMs, int method) {
		this.timeInMs = timeInMs;
		this.method = method;
	}

	public ContentValues toContentValues(long eventID, AndroidCalendar androidCalendar) {
		ContentValues reminderValues = new ContentValues();
		// Email is kept only when the calendar supports it; every other method, including SMS and
		// the default, is written as an alert.
		if (method == METHOD_EMAIL && androidCalendar.supportsReminderEmail()) {
			reminderValues.put(Reminder.METHOD, METHOD_EMAIL);
		} else {
			reminderValues.put(Reminder.METHOD, METHOD_ALERT);
		}
		// Integer division truncates: 90000 ms gives 1 minute, and 59999 ms gives 0.
		reminderValues.put(Reminder.MINUTES, getTimeInMs() / 1000 / 60);
		reminderValues.put(Reminder.EVENT_ID, eventID);

		return reminderValues;
	}

	public int getMethod() {
		return method;
	}

	public long getTimeInMs() {
		return timeInMs;
	}

}
