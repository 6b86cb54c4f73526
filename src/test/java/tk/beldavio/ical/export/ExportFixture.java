package tk.beldavio.ical.export;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.Robolectric;

import app.resources.ResourceIds;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.host.Host;
import tk.beldavio.ical.model.PreferencesGen;

/**
 * The export, archive, purge and transfer runs' part: calendars with events in the provider
 * stand-in and StartActivity started past its start-up dialogs. Host runs the started services as
 * the system would, lets time pass and finds the dialogs.
 */
final class ExportFixture {

    static final long DAY = 24L * 3600 * 1000;
    static final long NOW = System.currentTimeMillis();
    static final String PAST_MEETING = "Team meeting", PAST_HOLIDAY = "Holiday", PAST_WEEKLY = "Weekly review",
            NEXT_DENTIST = "Dentist";

    private ExportFixture() {
    }

    static long addCalendar(String name) {
        return Host.addCalendar(name, "Europe/Berlin");
    }

    /**
     * Four events: a past meeting with two reminders and two attendees, a past all-day holiday, a
     * weekly review with a reminder that began in the past, and a dentist appointment to come.
     */
    static void addEvents(long calendarId) {
        long meeting = addEvent(calendarId, PAST_MEETING, NOW - 30 * DAY, NOW - 30 * DAY + 3600_000L, null, false);
        reminder(meeting, 10);
        reminder(meeting, 60);
        attendee(meeting, "Anna Berg", "anna@example.org", CalendarContract.Attendees.RELATIONSHIP_ORGANIZER);
        attendee(meeting, "Ben Kohl", "ben@example.org", CalendarContract.Attendees.RELATIONSHIP_ATTENDEE);
        long dayStart = (NOW - 20 * DAY) / DAY * DAY;
        addEvent(calendarId, PAST_HOLIDAY, dayStart, dayStart + DAY, null, true);
        long weekly = addEvent(calendarId, PAST_WEEKLY, NOW - 10 * DAY, null, "FREQ=WEEKLY;COUNT=4", false);
        reminder(weekly, 15);
        long dentist = addEvent(calendarId, NEXT_DENTIST, NOW + 10 * DAY, NOW + 10 * DAY + 1800_000L, null, false);
        attendee(dentist, "Dr. Zahn", "praxis@example.org", CalendarContract.Attendees.RELATIONSHIP_ORGANIZER);
    }

    static long addEvent(long calendarId, String title, long start, Long end, String rrule, boolean allDay) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DESCRIPTION, title + " notes");
        values.put(CalendarContract.Events.EVENT_LOCATION, "Room 4");
        values.put(CalendarContract.Events.DTSTART, start / 1000 * 1000);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, allDay ? "UTC" : "Europe/Berlin");
        values.put(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
        if (end != null) {
            values.put(CalendarContract.Events.DTEND, end / 1000 * 1000);
        } else {
            values.put(CalendarContract.Events.DURATION, "PT3600S");
        }
        if (rrule != null) {
            values.put(CalendarContract.Events.RRULE, rrule);
        }
        Uri uri = Host.calendars.insert(Host.asSyncAdapter(CalendarContract.Events.CONTENT_URI), values);
        return Long.parseLong(uri.getLastPathSegment());
    }

    private static void reminder(long eventId, int minutes) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Reminders.EVENT_ID, eventId);
        values.put(CalendarContract.Reminders.MINUTES, minutes);
        values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        Host.calendars.insert(Host.asSyncAdapter(CalendarContract.Reminders.CONTENT_URI), values);
    }

    private static void attendee(long eventId, String name, String email, int relationship) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Attendees.EVENT_ID, eventId);
        values.put(CalendarContract.Attendees.ATTENDEE_NAME, name);
        values.put(CalendarContract.Attendees.ATTENDEE_EMAIL, email);
        values.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP, relationship);
        values.put(CalendarContract.Attendees.ATTENDEE_TYPE, CalendarContract.Attendees.TYPE_REQUIRED);
        Host.calendars.insert(Host.asSyncAdapter(CalendarContract.Attendees.CONTENT_URI), values);
    }

    /** Titles of the calendar's events that are not marked deleted, in start order. */
    static java.util.List<String> titles(long calendarId) {
        java.util.List<String> titles = new java.util.ArrayList<>();
        try (Cursor cursor = Host.calendars.query(CalendarContract.Events.CONTENT_URI, new String[] {CalendarContract.Events.TITLE},
                "calendar_id = ? AND deleted = 0", new String[] {Long.toString(calendarId)}, "dtstart")) {
            while (cursor.moveToNext()) {
                titles.add(cursor.getString(0));
            }
        }
        return titles;
    }

    /** Starts the app with the given default calendar and accepts the start-up dialogs. */
    static StartActivity start(long defaultCalendarId) {
        PreferencesGen.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).setDefaultCalendarId(defaultCalendarId);
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .setClassName("tk.beldavio.icalimportexport.generic", StartActivity.class.getName());
        StartActivity activity = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        // The refused licence is reported first, then the About dialog waits to be accepted.
        Host.click(awaitDialog(activity.getString(ResourceIds.license_unlicensed_message),
                activity.getString(ResourceIds.license_error_message)), AlertDialog.BUTTON_NEGATIVE);
        clickWhenShown(activity.getString(ResourceIds.l2), AlertDialog.BUTTON_POSITIVE);
        Host.runUntil(() -> activity.getCalendarFragment() != null && activity.getDefaultCalendar() != null, 10_000);
        return activity;
    }

    static Dialog awaitDialog(String... anyOf) {
        return Host.awaitDialog(30_000, anyOf);
    }

    static void clickWhenShown(String words, int button) {
        Host.click(awaitDialog(words), button);
    }

    /** The last line of a result dialog when all of the calendar's events went through. */
    static String allProcessed(android.content.Context context, int events) {
        return context.getString(ResourceIds.processedCountFormat, events, events);
    }
}
