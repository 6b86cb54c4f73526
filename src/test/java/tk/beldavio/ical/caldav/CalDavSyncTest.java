/*
 * Runs a CalDAV account's two-way sync in Robolectric against a local CalDavServer that setUp
 * seeds with three events, a.ics, b.ics and c.ics. The account is built from the server's calendar
 * list, and tearDown stops the server again. Sync is driven in one of two ways.
 * syncThroughSyncService binds SyncService as the system's sync manager would and waits for its
 * finish callback. syncBehindLicenceCheck runs the session and SinglePassSyncHandler directly for
 * each calendar of the account. The helpers calendarId and events read the outcome back from
 * CalendarContract.
 */
package tk.beldavio.ical.caldav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Process;
import android.provider.CalendarContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.caldav.CalDavClient;
import app.backup.SettingsTransfer;
import app.io.IoUtils;
import app.provider.proxy.AccountProvider;
import app.provider.proxy.BaseProvider;
import app.signal.SignalBroadcaster;
import app.sync.handler.SinglePassSyncHandler;
import tk.beldavio.ical.host.Host;
import tk.beldavio.ical.host.SystemJobs;
import tk.beldavio.ical.inputAdapters.connectionhandles.ConnectionFactory;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.SyncAccountSettings;
import tk.beldavio.ical.model.caldav.CalDavCalendarWrapper;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.receivers.ContentProviderChangeReceiver;
import tk.beldavio.ical.sync.ErrorCollector;
import tk.beldavio.ical.sync.ResolutionTask;
import tk.beldavio.ical.sync.SyncService;
import tk.beldavio.ical.sync.SyncSession;
import tk.beldavio.ical.sync.SyncerReportActivity;
import tk.beldavio.ical.tools.caldav.AccountHelper;

/** Two-way sync of a CalDAV account with the local server. */
@RunWith(RobolectricTestRunner.class)
public class CalDavSyncTest {

    /**
     * Each test gets a freshly started server; tearDown stops it.
     */
    private CalDavServer server;
    private Application app;
    private Account account;

    @Before
    public void setUp() throws Exception {
        // The Application returned here is the context for every later step, so it is assigned
        // before createAccount uses it.
        app = Host.setUp();
        server = CalDavServer.start();
        // Tests find these three events again by title; syncPullsPushesAndDeletes expects a.ics to
        // be removed on the server, b.ics to be changed locally and c.ics to be deleted locally.
        server.put("a.ics", CalDavServer.event("a", "Team meeting", 1));
        server.put("b.ics", CalDavServer.event("b", "Review", 2));
        server.put("c.ics", CalDavServer.event("c", "Dentist", 3));
        // The account is created while the server is already running, because createAccount asks
        // it for its calendars.
        account = createAccount(app, server);
    }

    @After
    public void tearDown() {
        // server stays null if setUp fails before CalDavServer.start returns, so the check keeps
        // tearDown from hiding that first failure.
        if (server != null) {
            server.stop();
        }
    }

    /** The account as CalDavCreateFragment2 leaves it: the server's calendars, settings, password. */
    static Account createAccount(Context context, CalDavServer server) throws Exception {
        // The server's calendars are listed through a client that ConnectionFactory builds with
        // the test user and password, then turned into CalendarInfo entries for the account.
        List<CalendarInfo> infos = CalendarInfo.fromCaldavWrapperList(CalDavClient.listCalendars(CalDavServer.USER,
                server.url(), ConnectionFactory.createCalDavClient(context, CalDavServer.USER, server.password)));
        return new AccountHelper(context).createAccount(server.url(), CalDavServer.USER, server.password, infos);
    }

    /**
     * What CalDavSyncAdapter.onPerformSync does after LicenseController.requireLicense has let it go
     * on: the session, the handler and one pass per calendar of the account.
     */
    static ErrorCollector syncBehindLicenceCheck(Context context, Account account) throws Exception {
        // Settings, calendar entries and password are all read back from the account, so a
        // restored account is synced exactly like a freshly created one.
        AccountHelper helper = new AccountHelper(context);
        SyncAccountSettings settings = helper.getSettings(account);
        List<CalendarInfo> infos = helper.getCalendarInfos(account);
        AccountProvider provider = new AccountProvider(BaseProvider.forResolver(context), account);
        // The broadcaster is closed in the finally block, so it is released even when the session
        // or a pass throws.
        SignalBroadcaster status = SignalBroadcaster.forAccount(context, account);
        try {
            SyncSession session = new SyncSession(context, account, settings, helper.getPassword(account));
            session.initUtils(status, context, provider);
            SinglePassSyncHandler handler = new SinglePassSyncHandler(session, provider, settings);
            // Remote calendars are fetched once, before the loop; each pass then picks its own
            // wrapper out of this list with findCalendarWrapper.
            List<CalDavCalendarWrapper> wrappers = session.fetchRemoteCalendars(infos);
            // One collector is shared by every calendar's pass, so a failure in any calendar shows
            // up in the single hasFailures check the callers make.
            ErrorCollector collector = new ErrorCollector();
            for (CalendarInfo info : infos) {
                session.shutdown();
                // Each pass gets the local Android calendar, the matching remote wrapper, the
                // entry itself and its schedule, which is looked up by the account's user name and
                // the entry.
                handler.sync(CalDavClient.getAndroidCalendar(context, account, info), SyncSession.findCalendarWrapper(wrappers, info),
                        info, CalDavClient.getSchedule(PreferencesGen.getInstance(context), Database.getInstance(context),
                                settings.getUsername(), info), collector);
            }
            return collector;
        } finally {
            IoUtils.closeQuietly(status);
        }
    }

    /** The system's sync manager: binds SyncService and starts a sync of the account, until it finishes. */
    static SyncResult syncThroughSyncService(Account account) throws Exception {
        // Builds and creates the service without starting it; only its binder is used.
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        // Binding with the sync adapter action and wrapping the binder gives the same ISyncAdapter
        // interface that the platform's sync manager calls.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter")));
        // Stays null until onFinished runs; the polling lambda below reads it, and its null state
        // is what signals that the sync is not done yet.
        AtomicReference<SyncResult> finished = new AtomicReference<>();
        ShadowBinder.setCallingUid(Process.SYSTEM_UID); // only the system's sync manager may start a sync
        // Heartbeats are ignored; only the finish callback matters to the test.
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                finished.set(result);
            }
        }, CalendarContract.AUTHORITY, account, new Bundle());
        // The assertion fails if onFinished does not arrive within 30000 ms, so a hanging sync
        // fails the test instead of blocking it.
        assertTrue(Host.idleUntil(() -> finished.get() != null, 30000));
        return finished.get();
    }

    @Test
    public void syncWithoutLicenceReportsTheLicenceError() throws Exception {
        // The SyncResult is not checked; the test judges the sync only by its effects.
        syncThroughSyncService(account);
        // Nothing was pulled from the server.
        assertEquals(0, events("Team meeting").size());

        // The error notification opens the report, which offers to buy the licence.
        List<Notification> notifications = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // Exactly one notification is expected, the one for the refused sync.
        assertEquals(1, notifications.size());
        // The notification's PendingIntent is unwrapped to the Intent it would start.
        Intent report = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
        assertEquals(SyncerReportActivity.class.getName(), report.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, as when the notification is
        // tapped.
        ActivityController<SyncerReportActivity> shown = Robolectric.buildActivity(SyncerReportActivity.class, report).setup();
        // The report counts as shown once a view tagged BUY_PRO appears within 10000 ms.
        assertTrue(Host.idleUntil(() -> CalDavScreensTest.find(shown.get().getWindow().getDecorView(),
                v -> v.getTag() == ResolutionTask.OPERATION.BUY_PRO) != null, 10000));

        // Turning the device recreates the activity, which reads the same report again.
        SyncerReportActivity rotated = shown.recreate().get();
        // The recreated instance must show the BUY_PRO view again, which it can only do by reading
        // the report a second time.
        assertTrue(Host.idleUntil(() -> CalDavScreensTest.find(rotated.getWindow().getDecorView(),
                v -> v.getTag() == ResolutionTask.OPERATION.BUY_PRO) != null, 10000));
    }

    @Test
    public void syncPullsPushesAndDeletes() throws Exception {
        // The first sync pulls all three server events into a new local calendar.
        ErrorCollector first = syncBehindLicenceCheck(app, account);
        assertFalse(first.hasFailures());
        // The calendar only exists once the first sync has run.
        long calendarId = calendarId();
        assertEquals(1, events("Team meeting").size());
        assertEquals(1, events("Review").size());
        // The id is taken now because events() skips deleted rows, so after the delete below it
        // could no longer be found.
        long dentist = events("Dentist").get(0);

        // Local changes, as the calendar app makes them: a new event, a changed one, a deleted one.
        ContentValues added = new ContentValues();
        added.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        added.put(CalendarContract.Events.TITLE, "Lunch");
        // The event starts 86400000 ms, one day, from now and ends at 90000000 ms, which makes it
        // one hour long.
        added.put(CalendarContract.Events.DTSTART, System.currentTimeMillis() + 86400000L);
        added.put(CalendarContract.Events.DTEND, System.currentTimeMillis() + 90000000L);
        added.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        // The insert goes through the plain content URI, not as a sync adapter, so the provider
        // keeps the row as a local change still to be pushed.
        app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, added);
        ContentValues changed = new ContentValues();
        changed.put(CalendarContract.Events.TITLE, "Review 2");
        // Renames the event pulled from b.ics, which the second sync must push as SUMMARY:Review
        // 2.
        app.getContentResolver().update(CalendarContract.Events.CONTENT_URI, changed, "_id = ?",
                new String[] {"" + events("Review").get(0)});
        // A delete made without the sync adapter flag only marks the row deleted, so the sync must
        // still remove c.ics on the server.
        app.getContentResolver().delete(CalendarContract.Events.CONTENT_URI, "_id = ?", new String[] {"" + dentist});
        // The server removes one.
        server.delete("a.ics");
        // The calendar provider tells of the change, and JobService asks for a sync of the account.
        new ContentProviderChangeReceiver().onReceive(app, new Intent(Intent.ACTION_PROVIDER_CHANGED, CalendarContract.CONTENT_URI));
        // Runs the work that the receiver queued, which is what asks for the sync.
        SystemJobs.runQueuedWork();
        // Exactly one sync request is recorded for the account, so the receiver neither missed the
        // change nor asked twice.
        assertEquals(1, ShadowContentResolver.getStatus(account, CalendarContract.AUTHORITY).syncRequests);

        // The second sync has to push the three local changes and pull the server's deletion in
        // one pass.
        ErrorCollector second = syncBehindLicenceCheck(app, account);
        assertFalse(second.hasFailures());

        // The server's removal of a.ics is carried to the device.
        assertEquals(0, events("Team meeting").size());
        assertEquals(1, events("Lunch").size());
        // Two files remain, b.ics and a new one for Lunch; the list's text is the assertion
        // message if the count is off.
        List<String> names = server.names();
        assertEquals(names.toString(), 2, names.size());
        assertTrue(server.get("b.ics").contains("SUMMARY:Review 2"));
        assertNull(server.get("c.ics"));
        // The new file's name is chosen during the sync, so it is whichever of the two names is
        // not b.ics; for names [b.ics, x.ics] the index is 1.
        String lunch = names.get(names.get(0).equals("b.ics") ? 1 : 0);
        assertTrue(server.get(lunch).contains("SUMMARY:Lunch"));
        // Any row still dirty or marked deleted would be a local change that the sync did not
        // settle; the expected count is zero.
        try (Cursor dirty = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null,
                "dirty = 1 OR deleted = 1", null, null)) {
            assertEquals(0, dirty.getCount());
        }
    }

    /** Backup and restore with this account: restored from its backup on a device without it, it has its calendar, which the next sync fills. */
    @Test
    public void restoredAccountGetsItsCalendarAndSyncs() throws Exception {
        // The backup is written to memory with the password "backup42" and holds only schedules of
        // the CALDAV type.
        ByteArrayOutputStream backup = new ByteArrayOutputStream();
        SettingsTransfer.exportSettings(app, backup, "backup42", new SettingsTransfer.TransferStats(), false, false,
                EnumSet.of(Schedule.TYPE.CALDAV));
        // After this the device has no account and no calendar, like a device being restored.
        new AccountHelper(app).deleteAccount(account); // the account and its calendar are gone
        assertEquals(0, AccountManager.get(app).getAccounts().length);

        // The import must use the same password as the export.
        SettingsTransfer.importSettings(app, new ByteArrayInputStream(backup.toByteArray()), "backup42",
                new SettingsTransfer.TransferStats());
        // The restored account equals the original, so name and type both match.
        assertEquals(account, AccountManager.get(app).getAccounts()[0]);
        // Called only for its assertion that the restored account has a calendar again; the id is
        // not needed.
        calendarId();
        // The sync uses the settings and password that the restore put back.
        assertFalse(syncBehindLicenceCheck(app, account).hasFailures());
        // The event comes from the server, so the restored calendar was really synced.
        assertEquals(1, events("Team meeting").size());
    }

    /**
     * Returns the id of the first calendar whose account_name is the account's name; the assertion
     * fails if there is none.
     */
    private long calendarId() {
        try (Cursor cursor = app.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, new String[] {"_id"},
                "account_name = ?", new String[] {account.name}, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getLong(0);
        }
    }

    /**
     * Ids of the events with exactly this title that are not marked deleted; the list is empty
     * when there is no match.
     */
    private List<Long> events(String title) {
        List<Long> ids = new ArrayList<>();
        try (Cursor cursor = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[] {"_id"},
                "title = ? AND deleted = 0", new String[] {title}, null)) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        }
        return ids;
    }
}
