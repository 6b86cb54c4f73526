/*
 * Static helpers for the schedule tests. They write calendars and events into the provider through
 * Host and copy test resources into app storage. They save schedules the way the schedule screen
 * does, and start StartActivity past its licence and about dialogs. Each helper reads the
 * application from RuntimeEnvironment, and all dialog waits go through awaitDialog, so they share
 * the same time limit.
 */
package tk.beldavio.ical.schedule;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.host.Host;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Interval;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.processor._export.ExportConfiguration;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.views.network.NetworkTypeWidget;
import tk.beldavio.icalimportexport.generic.R;

/**
 * The schedule runs' part: calendars in the provider stand-in, stored files, schedules as their
 * screen saves them and StartActivity past its start-up dialogs. Host gives the fresh process, the
 * documents of the system file picker, and runs started services as the system would.
 */
final class ScheduleFixture {

    /**
     * Only static helpers, so no instances.
     */
    private ScheduleFixture() {
    }

    static long addCalendar(String name) {
        // Every calendar is created in UTC, so event times are not shifted by the test machine's
        // zone.
        return Host.addCalendar(name, "UTC");
    }

    static void addEvent(long calendarId, String title, long start) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DTSTART, start);
        // Every event lasts exactly one hour from its start.
        values.put(CalendarContract.Events.DTEND, start + 3600_000L);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        // Inserts through Host's sync-adapter form of the events URI.
        Host.calendars.insert(Host.asSyncAdapter(CalendarContract.Events.CONTENT_URI), values);
    }

    /** Titles of the calendar's events that are not marked deleted, in start order. */
    static List<String> titles(long calendarId) {
        List<String> titles = new ArrayList<>();
        // Rows marked deleted stay in the provider, so they are filtered out. Sorting by dtstart
        // gives the start order.
        try (Cursor cursor = Host.calendars.query(CalendarContract.Events.CONTENT_URI, new String[] {CalendarContract.Events.TITLE},
                "calendar_id = ? AND deleted = 0", new String[] {Long.toString(calendarId)}, "dtstart")) {
            while (cursor.moveToNext()) {
                titles.add(cursor.getString(0));
            }
        }
        return titles;
    }

    /** A test resource copied into the device's storage. */
    static File storedFile(String resource, String name) throws Exception {
        // A null type gives the root of the app's external files directory.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        try (InputStream in = ScheduleFixture.class.getResourceAsStream(resource)) {
            // REPLACE_EXISTING lets the same name be stored again without a
            // FileAlreadyExistsException.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /** A schedule as its screen saves it: every day, hourly, no network condition. */
    static Schedule saveSchedule(Schedule.TYPE type, long calendarId, Uri document, boolean errorNotifications)
            throws Exception {
        // Only the second constructor flag comes from the caller: errorNotifications.
        Schedule schedule = new Schedule(false, errorNotifications, false, false);
        schedule.setType(type);
        schedule.setCalendarId(calendarId);
        // Without a document the schedule has no adapter, and runs then have no source to read.
        if (document != null) {
            schedule.setAdapter(new CredentialInputAdapter(new Resource(document), null, null, CredentialInputAdapter.TYPE.DOCUMENT));
        }
        schedule.setConfiguration(new ImportConfiguration());
        schedule.setExportConfiguration(new ExportConfiguration(0));
        // All seven weekday flags are set, with a 00:00–23:59 window and a one-hour period, so the
        // schedule is due every day.
        schedule.setInterval(Interval.parse("1,1,1,1,1,1,1,0,0,23,59,3600000,0"));
        // NONE passes the network check even with no connection at all.
        schedule.setNetworkType(NetworkTypeWidget.NETWORK_TYPE.NONE);
        // Returns the stored schedule, whose id the tests use as job id and work tag.
        return Database.getInstance(RuntimeEnvironment.getApplication()).saveSchedule(schedule);
    }

    /** Starts the app with the given default calendar and accepts the start-up dialogs. */
    static StartActivity start(long defaultCalendarId) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Maps the process uid to the app's package in the shadowed PackageManager.
        shadowOf(app.getPackageManager()).setPackagesForUid(android.os.Process.myUid(), app.getPackageName());
        // Set before the activity is built, so it can load this calendar as its default.
        PreferencesGen.getInstance(app).setDefaultCalendarId(defaultCalendarId);
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .setClassName(app.getPackageName(), StartActivity.class.getName());
        StartActivity activity = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        // The licence dialog is answered with its negative button, and the about dialog after it
        // with its positive one.
        clickWhenShown("License", AlertDialog.BUTTON_NEGATIVE);
        clickWhenShown("About", AlertDialog.BUTTON_POSITIVE);
        // The dashboard is usable once the calendar fragment and the default calendar have both
        // loaded.
        Host.runUntil(() -> activity.getCalendarFragment() != null && activity.getDefaultCalendar() != null, 10_000);
        return activity;
    }

    static Fragment top(StartActivity activity) {
        // The fragment currently shown in the activity's main container, or null.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    static <T extends Fragment> T awaitTop(StartActivity activity, Class<T> type) {
        // Waits for the right type and for a created view. On timeout it fails by naming what is
        // shown instead.
        if (!Host.runUntil(() -> type.isInstance(top(activity)) && top(activity).getView() != null, 10_000)) {
            throw new AssertionError("Showing " + top(activity) + " instead of " + type.getSimpleName());
        }
        return type.cast(top(activity));
    }

    static Dialog awaitDialog(String words) {
        // Waits up to 20 seconds for a dialog that contains the given words.
        return Host.awaitDialog(20_000, words);
    }

    static void clickWhenShown(String words, int button) {
        // Waits for the dialog with these words, then presses the given button.
        Host.click(awaitDialog(words), button);
    }
}
