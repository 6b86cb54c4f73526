package tk.beldavio.ical.backup;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import androidx.appcompat.widget.Toolbar;

import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;

import crypto.CipherStreams;

import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.host.Host;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.icalimportexport.generic.R;

/**
 * The app's stored settings for the backup and master password tests: two favourites with
 * passwords, an import and an export schedule on a local calendar, changed preferences.
 */
final class BackupFixture {

    static final String FTP_PASSWORD = "ftpSecret1";
    static final String DAV_PASSWORD = "davSecret2";

    private BackupFixture() {
    }

    static List<CredentialInputAdapter> favourites() {
        return Arrays.asList(
                new CredentialInputAdapter(new Resource(Uri.parse("ftp://127.0.0.1:2121/cal/work.ics")), "anna",
                        FTP_PASSWORD, CredentialInputAdapter.TYPE.FTP),
                new CredentialInputAdapter(new Resource(Uri.parse("https://127.0.0.1:8443/dav/home.ics")), "ben",
                        DAV_PASSWORD, CredentialInputAdapter.TYPE.WEBDAV));
    }

    /** Stores the favourites, the two schedules and the changed preferences; returns the calendar id. */
    static long storeSettings(Context context) throws Exception {
        long calendarId = Long.parseLong(new AndroidCalendar.Builder().name("work").displayName("Work")
                .insert(context).getLastPathSegment());
        Preferences preferences = PreferencesGen.getInstance(context);
        preferences.saveInputAdapters(new ArrayList<>(favourites()));
        for (Schedule.TYPE type : new Schedule.TYPE[] {Schedule.TYPE.IMPORT, Schedule.TYPE.EXPORT}) {
            Schedule schedule = Schedule.fromJSON(new JSONObject()
                    .put("adapter", "https://127.0.0.1:8443/dav/" + type.name().toLowerCase() + ".ics")
                    .put("configuration", 0).put("type", type.ordinal()).put("reminder", 0)
                    .put("interval", 3600000L).put("created_at", 1700000000000L + type.ordinal())
                    .put("name", "Hourly " + type.name().toLowerCase()));
            schedule.setCalendarId(calendarId);
            Database.getInstance(context).saveSchedule(schedule);
        }
        preferences.setConnectTimeout(30000);
        preferences.setSkipInsertCheck(true);
        preferences.setAnimateFragmentTransitions(false);
        return calendarId;
    }

    /** What a schedule is to the user: type, name, source or target, calendar. */
    static List<String> schedules(Context context) {
        List<String> described = new ArrayList<>();
        for (Schedule schedule : Database.getInstance(context).getSchedules(null, true)) {
            described.add(schedule.getType() + " " + schedule.getName() + " " + schedule.getAdapter().getUrlString()
                    + " " + schedule.getCalendarId());
        }
        described.sort(null);
        return described;
    }

    static String preferences(Context context) {
        Preferences preferences = PreferencesGen.getInstance(context);
        return preferences.getConnectTimeout() + " " + preferences.isSkipInsertCheck() + " "
                + preferences.isAnimateFragmentTransitions();
    }

    /**
     * Android's "clear data": the app's preferences and database go, and the next start is a new
     * process. The device's calendars, accounts and shared storage stay.
     */
    static void clearAppData(Application app) {
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().clear().commit();
        ((SQLiteOpenHelper) ReflectionHelpers.getField(Database.getInstance(app), "helper")).close();
        assertTrue(app.deleteDatabase(app.getPackageName()));
        restartProcess();
    }

    /**
     * A password other than the right one that fails on the file's padding: without a MAC, about
     * one wrong password in 256 decrypts to a well-padded garbage text, which fails later.
     */
    static String wrongPasswordFor(File backup, String right) throws Exception {
        for (int i = 1; ; i++) {
            String candidate = "wrong" + i;
            try (InputStream in = CipherStreams.openDecryptingStream(candidate, new FileInputStream(backup))) {
                while (in.read() != -1) {
                    // read to the last block
                }
            } catch (IOException e) {
                if (e.getCause() instanceof BadPaddingException && !candidate.equals(right)) {
                    return candidate;
                }
            }
        }
    }

    /** A new process of the app: its singletons start again from what is stored. */
    static void restartProcess() {
        ReflectionHelpers.setStaticField(PreferencesGen.class, "prefs", null);
        ReflectionHelpers.setStaticField(Database.class, "db", null);
        ReflectionHelpers.setStaticField(crypto.EncryptionManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(calendar.manager.CalendarManager.class, "sInstance", null);
        tk.beldavio.ical.licensing.LicenseController.destroy();
    }

    /** Options menu, settings, then one of the settings screen's rows. */
    static void openSettingsRow(StartActivity activity, int row) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_settings, 0);
        assertTrue(Host.idleUntil(() -> activity.findViewById(row) != null && activity.findViewById(row).isShown(), 5000));
        activity.findViewById(row).performClick();
        Host.idleFor(500);
    }
}
