/*
 * Models a sync schedule: seven day flags, a daily window from fromHour:fromMinute to
 * toHour:toMinute, a repeat interval in milliseconds and a WLAN-only flag. parse and toString
 * convert it to and from a 13-field comma string. calculateNext starts from the current clock (or
 * injectedTime) and holds the result back until the interval has passed since the last run. It
 * then steps day by day, up to a week, until the time falls on an enabled day and inside the
 * window. applies checks the current moment against the same day flags and window.
 */
package tk.beldavio.ical.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.ui2.AppConstants;

public class Interval implements Serializable {
	private static final long serialVersionUID = -3126968704581425712L;
	private static final Logger LOGGER = LoggerFactory.getLogger("tk.beldavio.ical.model.Interval");
	private int fromHour;
	private int fromMinute;
	private int toHour;
	private int toMinute;

	private long interval;
	private boolean wlanOnly;

	/**
	 * Index 0 is Sunday, because readers subtract 1 from Calendar.DAY_OF_WEEK, where SUNDAY is 1.
	 */
	private boolean days[] = new boolean[7];

	public static Interval fromMilliseconds(long milliSeconds) {
		// Picks the first multiple of 30 minutes at or above the request, up to 5.5 hours, on
		// every day with a whole-day window. For example, 45 minutes checks 0 and 30 minutes, then
		// stops at i=2 and uses 3600000.
		for (int i = 0; i < 12; i++) {
			long l = i * 30 * 60000L;
			if (milliSeconds <= l) {
				return parse("1,1,1,1,1,1,1,00,00,23,59," + l + ",0");
			}
		}
		if (milliSeconds <= AppConstants.oneDayMillis) {
			return parse("1,1,1,1,1,1,1,00,00,23,59,0,0");
		}
		// Longer requests fall back to Monday, Wednesday and Friday (indices 1, 3 and 5), with
		// interval 0.
		return parse("0,1,0,1,0,1,0,00,00,23,59,0,0");
	}

	/**
	 * When non-zero, getCalendar uses this instant instead of now; it is static, so it affects
	 * every instance.
	 */
	public static long injectedTime;

	private Calendar getCalendar() {
		Calendar calendar = Calendar.getInstance();

		if (injectedTime != 0) {
			calendar.setTimeInMillis(injectedTime);
		}

		return calendar;
	}

	private void increaseDate(Calendar calendar) {
		String oldDate = calendar.getTime().toString();
		// Resets to the window start before adding the day, so the result is the start of the next
		// day's window.
		calendar.set(Calendar.HOUR_OF_DAY, fromHour);
		calendar.set(Calendar.MINUTE, fromMinute);
		calendar.add(Calendar.DATE, 1);

		LOGGER.debug("Increased calendar from: {} to: {}", oldDate, calendar.getTime());
	}

	private boolean isWithinTimeSpan(Calendar calendar) {
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);

		// Both window ends are inclusive; 18:00 lies inside an 08:00-18:00 window, and 18:01 does
		// not.
		if (hour > toHour) {
			return false;
		} else if (hour == toHour) {
			if (minute > toMinute) {
				return false;
			}
		}

		if (hour < fromHour) {
			return false;
		} else if (hour == fromHour) {
			if (minute < fromMinute) {
				return false;
			}
		}

		return true;
	}

	public static Interval parse(String string) {
		Interval interval = new Interval();

		String[] split = string.split(",");

		for (int i = 0; i < 7; i++) {
			interval.days[i] = getBoolean(i, split);
		}

		interval.fromHour = getInt(7, split);
		interval.fromMinute = getInt(8, split);

		interval.toHour = getInt(9, split);
		interval.toMinute = getInt(10, split);

		interval.interval = getLong(11, split);
		interval.wlanOnly = getBoolean(12, split);

		return interval;
	}

	private void setNextSync(Calendar lastSync, Calendar thisSync) {
		// An interval of 0 means at most one run per calendar day, so a run already made today
		// moves the next one to tomorrow's window start.
		if (interval == 0 && lastSync.get(Calendar.DAY_OF_YEAR) == thisSync.get(Calendar.DAY_OF_YEAR)) {
			increaseDate(thisSync);
		} else if (thisSync.getTimeInMillis() - interval < lastSync.getTimeInMillis()) {
			long timeInMillis = lastSync.getTimeInMillis() + interval;

			thisSync.setTimeInMillis(timeInMillis);
		}
	}

	/**
	 * Returns true only when the time is at or before the window start, and then snaps it to that
	 * start. For example, 06:30 becomes 08:00 in an 08:00-18:00 window, while 19:00 returns false.
	 */
	private boolean updateNextSync(Calendar calendar) {
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);

		if (hour > toHour) {
			return false;
		} else if (hour == toHour) {
			if (minute > toMinute) {
				return false;
			}
		}

		if (hour > fromHour) {
			return false;
		} else if (hour == fromHour) {
			if (minute > fromMinute) {
				return false;
			}
		}

		calendar.set(Calendar.HOUR_OF_DAY, fromHour);
		calendar.set(Calendar.MINUTE, fromMinute);

		return true;
	}

	public boolean applies() {
		Calendar instance = Calendar.getInstance();
		// Uses the real clock, not injectedTime.
		instance.setTimeInMillis(System.currentTimeMillis());

		if (!hasDay()) {
			return false;
		}

		int day = instance.get(Calendar.DAY_OF_WEEK) - 1;

		if (!days[day]) {
			return false;
		}

		int absHour = instance.get(Calendar.HOUR_OF_DAY) * 60 + instance.get(Calendar.MINUTE);
		int absFrom = fromHour * 60 + fromMinute;
		int absTo = toHour * 60 + toMinute;

		// Compares minutes since midnight; 08:30 is 510.
		return absHour >= absFrom && absHour <= absTo;
	}

	public long calculateNext(long lastExecution) {

		if (!hasDay()) {
			// With no enabled day no run can be scheduled, so 0 is returned.
			return 0;
		}

		Calendar next = getCalendar();

		Calendar lastSync = Calendar.getInstance();
		lastSync.setTimeInMillis(lastExecution);

		LOGGER.debug("Last sync: {}/Now: {}", lastSync.getTime(), next.getTime());

		setNextSync(lastSync, next);

		/**
		 * Go through the week
		 */
		for (int i = 0; i < 7; i++) {
			setDay(next);

			if (isWithinTimeSpan(next)) {
				break;
			}

			/*
			 * No sync on this day
			 */
			if (!updateNextSync(next) || !isWithinTimeSpan(next)) {
				// The time is past today's window, so the next day is tried.
				increaseDate(next);
			} else {
				break;
			}

		}

		return next.getTimeInMillis();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Interval other = (Interval) obj;
		if (!Arrays.equals(days, other.days))
			return false;
		if (fromHour != other.fromHour)
			return false;
		if (fromMinute != other.fromMinute)
			return false;
		if (interval != other.interval)
			return false;
		if (toHour != other.toHour)
			return false;
		if (toMinute != other.toMinute)
			return false;
		if (wlanOnly != other.wlanOnly)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(days);
		result = prime * result + fromHour;
		result = prime * result + fromMinute;
		// Folds the 64-bit interval into an int with the usual high-word XOR.
		result = prime * result + (int) (interval ^ (interval >>> 32));
		result = prime * result + toHour;
		result = prime * result + toMinute;
		result = prime * result + (wlanOnly ? 1231 : 1237);
		return result;
	}

	public void setDay(boolean day, int position) {
		this.days[position] = day;
	}

	public void setFrom(int hour, int minute) {
		fromHour = hour;
		fromMinute = minute;
	}

	public void setTo(int hour, int minute) {
		toHour = hour;
		toMinute = minute;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();

		for (int i = 0; i < days.length; i++) {
			// The output keeps parse's field order, so toString and parse round-trip.
			builder.append((days[i] ? 1 : 0) + ",");
		}

		builder.append(fromHour + ",");
		builder.append(fromMinute + ",");

		builder.append(toHour + ",");
		builder.append(toMinute + ",");

		builder.append(interval + ",");
		builder.append(wlanOnly ? 1 : 0);

		return builder.toString();
	}

	private void setDay(Calendar next) {
		int day = next.get(Calendar.DAY_OF_WEEK) - 1;

		for (int i = 0; i < days.length; i++) {
			// For example, if today is Tuesday (2) and only Friday (5) is enabled, the loop checks
			// 2, 3 and 4, advancing each time, then stops at 5.
			if (days[(day + i) % 7]) {
				break;
			}

			increaseDate(next);
		}
	}

	private static int getInt(int pos, String[] split) {
		return Integer.parseInt(split[pos]);
	}

	private static boolean getBoolean(int pos, String[] split) {
		// Only "1" counts as true; any other number is false.
		return getInt(pos, split) == 1;
	}

	private static long getLong(int pos, String[] split) {
		return Long.parseLong(split[pos]);
	}

	public boolean[] getDays() {
		// Returns the live array, so changes made by the caller change this schedule.
		return days;
	}

	public int getFromHour() {
		return fromHour;
	}

	public int getFromMinute() {
		return fromMinute;
	}

	public long getInterval() {
		return interval;
	}

	public long getIntervalInS() {
		// Integer division drops partial seconds; 1500 ms gives 1.
		return interval / 1000;
	}

	public int getToHour() {
		return toHour;
	}

	public int getToMinute() {
		return toMinute;
	}

	public boolean hasDay() {
		for (boolean day : days) {
			if (day) {
				return true;
			}
		}

		return false;
	}

	public boolean isWlanOnly() {
		return wlanOnly;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}
}
