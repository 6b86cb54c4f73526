package tk.beldavio.ical.export;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import app.resources.ResourceIds;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.host.Host;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.services.detachedprocessing.DetachedProcessorService;

/**
 * The host's part for the export, archive, purge and transfer runs: calendars with events in the
 * provider stand-in, StartActivity started past its start-up dialogs, the started
 * DetachedProcessorService run as the system would, and time let pass on the main looper.
 */
final class ExportFixture {

    static final long DAY = 24L * 3600 * 1000;
    static final long NOW = System.currentTimeMillis();
    static final String PAST_MEETING = "Team meeting", PAST_HOLIDAY = "Holiday", PAST_WEEKLY = "Weekly review",
            NEXT_DENTIST = "Dentist";

    private ExportFixture() {
    }

    /** The host's part for one test (Host.setUp). */
    static void newProcess() {
        Host.setUp();
    }

    static Uri asSyncAdapter(Uri uri) {
        return Host.asSyncAdapter(uri);
    }

    static long addCalendar(String name) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.NAME, name);
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xff3366cc);
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, "local");
        values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, "Europe/Berlin");
        Uri uri = Host.calendars.insert(asSyncAdapter(CalendarContract.Calendars.CONTENT_URI), values);
        return Long.parseLong(uri.getLastPathSegment());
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
        Uri uri = Host.calendars.insert(asSyncAdapter(CalendarContract.Events.CONTENT_URI), values);
        return Long.parseLong(uri.getLastPathSegment());
    }

    private static void reminder(long eventId, int minutes) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Reminders.EVENT_ID, eventId);
        values.put(CalendarContract.Reminders.MINUTES, minutes);
        values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        Host.calendars.insert(asSyncAdapter(CalendarContract.Reminders.CONTENT_URI), values);
    }

    private static void attendee(long eventId, String name, String email, int relationship) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Attendees.EVENT_ID, eventId);
        values.put(CalendarContract.Attendees.ATTENDEE_NAME, name);
        values.put(CalendarContract.Attendees.ATTENDEE_EMAIL, email);
        values.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP, relationship);
        values.put(CalendarContract.Attendees.ATTENDEE_TYPE, CalendarContract.Attendees.TYPE_REQUIRED);
        Host.calendars.insert(asSyncAdapter(CalendarContract.Attendees.CONTENT_URI), values);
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
        click(awaitDialog(activity.getString(ResourceIds.license_unlicensed_message),
                activity.getString(ResourceIds.license_error_message)), AlertDialog.BUTTON_NEGATIVE);
        clickWhenShown(activity.getString(ResourceIds.l2), AlertDialog.BUTTON_POSITIVE);
        idleUntil(() -> activity.getCalendarFragment() != null && activity.getDefaultCalendar() != null, 10_000);
        return activity;
    }

    static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) {
        return Host.runUntil(condition, timeoutMillis);
    }

    static void idle(long millis) {
        idleUntil(() -> false, millis);
    }

    /** The showing dialog whose text holds one of the given texts, or null. */
    static Dialog shownDialog(String... anyOf) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            String text = dialog.isShowing() ? Host.dump(dialog.getWindow().getDecorView()) : "";
            for (String words : anyOf) {
                if (text.contains(words)) {
                    return dialog;
                }
            }
        }
        return null;
    }

    static Dialog awaitDialog(String... anyOf) {
        idleUntil(() -> shownDialog(anyOf) != null, 30_000);
        Dialog dialog = shownDialog(anyOf);
        if (dialog == null) {
            StringBuilder shown = new StringBuilder();
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing()) {
                    shown.append(Host.dump(d.getWindow().getDecorView()));
                }
            }
            throw new AssertionError("No dialog with " + java.util.Arrays.toString(anyOf) + "; showing:\n" + shown);
        }
        return dialog;
    }

    static void clickWhenShown(String words, int button) {
        click(awaitDialog(words), button);
    }

    /** The last line of a result dialog when all of the calendar's events went through. */
    static String allProcessed(android.content.Context context, int events) {
        return context.getString(ResourceIds.processedCountFormat, events, events);
    }

    /** The dialog's message as shown, one line a paragraph. */
    static String message(Dialog dialog) {
        android.widget.TextView view = dialog.findViewById(android.R.id.message);
        return view.getText().toString();
    }

    static void click(Dialog dialog, int button) {
        Button view = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button)
                : ((android.app.AlertDialog) dialog).getButton(button);
        view.performClick();
        idle(300);
    }

    /**
     * The device's local storage as the system file picker hands it out: a document Uri of the
     * external storage provider, read and written as a file in one folder.
     */
    static Uri localDocument(java.io.File file) {
        Uri uri = android.provider.DocumentsContract.buildDocumentUri("com.android.externalstorage.documents",
                "primary:" + file.getName());
        org.robolectric.shadows.ShadowContentResolver resolver =
                shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver());
        resolver.registerOutputStreamSupplier(uri, () -> {
            try {
                return new java.io.FileOutputStream(file);
            } catch (java.io.FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        resolver.registerInputStreamSupplier(uri, () -> {
            try {
                return file.exists() ? new java.io.FileInputStream(file) : null;
            } catch (java.io.FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        return uri;
    }
}
