/*
 * Checks that background work stops at the licence gate: a scheduled import run through
 * RunningMuini and a CalDAV sync run through CalDavSyncAdapter.onPerformSync must both end in a
 * notification carrying the licence refusal. Each test builds its own input (a calendar and
 * schedule, or an account), starts the background path, then waits in awaitNotification for the
 * first posted notification. assertReportOffersPremium follows that notification's content intent
 * into SyncerReportActivity, waits for the unlicensed message to appear, clicks the single
 * buy-premium view and expects LicenseActivity to start. find walks the view tree to locate those
 * texts.
 */
package tk.beldavio.ical.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import tk.beldavio.ical.LicenseActivity;
import tk.beldavio.ical.host.Host;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.services.RunningMuini;
import tk.beldavio.ical.sync.CalDavSyncAdapter;
import tk.beldavio.ical.sync.SyncerReportActivity;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.icalimportexport.generic.R;

/**
 * The hard licence gates in the background, with the licence server stand-in refusing: a planned
 * import run by the system and a CalDAV sync fail with the licence message, and their
 * notification leads to a report that offers to buy premium.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseGatesTest {

    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = LicenseFixture.newProcess();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void plannedImportIsRefusedAndNotified() throws Exception {
        // Inserts a calendar and takes its id from the last path segment of the returned URI,
        // because the schedule needs a target calendar.
        long calendarId = Long.parseLong(new AndroidCalendar.Builder().name("work").displayName("Work").insert(app).getLastPathSegment());
        File ics = new File(app.getFilesDir(), "in.ics");
        try (FileWriter out = new FileWriter(ics)) {
            // An empty VCALENDAR with CRLF line endings, as iCalendar requires; it holds no
            // events, so no failure can come from an entry in the file.
            out.write("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nEND:VCALENDAR\r\n");
        }
        // An hourly import of a local file with all notifications on.
        String file = new CredentialInputAdapter(new Resource(Uri.fromFile(ics)), null, null, CredentialInputAdapter.TYPE.FILE).getUrlString();
        // The type is stored as the ordinal of Schedule.TYPE.IMPORT, so reordering that enum would
        // change what this JSON builds.
        Schedule schedule = Schedule.fromJSON(new JSONObject().put("adapter", file)
                .put("configuration", 0).put("type", Schedule.TYPE.IMPORT.ordinal()).put("reminder", 0)
                .put("interval", 3600000L).put("created_at", 1L).put("generic_configuration", 3));
        schedule.setCalendarId(calendarId);
        // Saving assigns the id that enqueueSchedule and getLastJob both key on.
        long id = Database.getInstance(app).saveSchedule(schedule).getId();

        // The planner hands the due schedule to WorkManager, which runs it.
        RunningMuini.enqueueSchedule(app, id, 0, false);

        // The wait comes first so the job record is read only after the run has posted its
        // notification.
        Notification notification = awaitNotification();
        Job job = Database.getInstance(app).getLastJob(id);
        assertEquals(Job.STATUS.FAILED, job.getStatus());
        // The failed job keeps the licence message as its exception text, the same text that the
        // notification body must show.
        assertEquals(app.getString(R.string.license_unlicensed_message), job.getExceptionString());
        assertEquals(app.getString(R.string.importFailedTitle), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.license_unlicensed_message),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertReportOffersPremium(notification);
    }

    @Test
    public void calDavSyncIsRefusedBeforeAskingTheServerAndNotified() throws Exception {
        // Nothing listens on this port: a sync that got past the gate would fail to connect instead.
        Account account = new AccountHelper(app).createAccount("http://127.0.0.1:9/dav/", "anna", "secret", new ArrayList<>());
        Bundle extras = new Bundle();
        extras.putBoolean("fromUser", true);

        // What the system's sync manager calls through SyncService.
        new CalDavSyncAdapter(app, true).onPerformSync(account, extras, "com.android.calendar", null, new SyncResult());

        Notification notification = awaitNotification();
        // Only the title is compared here; the licence message is checked later on the report
        // screen.
        assertEquals(app.getString(R.string.sync_error_title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertReportOffersPremium(notification);
    }

    private Notification awaitNotification() {
        // Polls the shadowed NotificationManager for up to 20 s, then returns the first
        // notification; any later ones are ignored.
        assertTrue(Host.idleUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty(), 20000));
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    /** The notification opens the report: the licence message and a "buy premium" resolution. */
    private void assertReportOffersPremium(Notification notification) {
        // Unwraps the PendingIntent to the intent it would send, so the report activity can be
        // built from it directly.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SyncerReportActivity.class.getName(), intent.getComponent().getClassName());
        Activity report = Robolectric.buildActivity(SyncerReportActivity.class, intent).setup().get();
        String message = app.getString(R.string.license_unlicensed_message);
        // The report may fill in after setup, so this polls for up to 10 s for a shown text view
        // containing the message.
        assertTrue(Host.idleUntil(() -> !find(report.getWindow().getDecorView(), message).isEmpty(), 10000));

        List<View> buy = find(report.getWindow().getDecorView(), app.getString(R.string.buy_pro));
        // Exactly one match is required, so a buy label repeated elsewhere on the report also
        // fails the test.
        assertEquals(1, buy.size());
        buy.get(0).performClick();
        Host.idleFor(200);
        Intent started = shadowOf(report).getNextStartedActivity();
        // The buy action may start LicenseActivity either plainly or for a result, so both queues
        // of started activities are checked.
        if (started == null) {
            started = shadowOf(report).getNextStartedActivityForResult().intent;
        }
        assertNotNull(started);
        assertEquals(LicenseActivity.class.getName(), started.getComponent().getClassName());
    }

    /** The shown text views whose text holds the given words. */
    private static List<View> find(View view, String words) {
        List<View> found = new ArrayList<>();
        // Matches by contains, so a longer text that includes the words counts, while views that
        // are not shown are skipped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(words)) {
            found.add(view);
        }
        // Recurses depth-first into every child, collecting matches in tree order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), words));
            }
        }
        return found;
    }
}
