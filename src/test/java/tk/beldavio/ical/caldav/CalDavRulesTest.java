/*
 * Runs the sync's building blocks against a local CalDavServer holding three events. Most tests
 * drive a whole sync through CalDavSyncTest and then read the calendar and event rows back from
 * the content resolver. Others call ImportSyncUtils, ExportSyncUtils, CalDavClient or
 * AccountHelper directly. The remaining helpers rebuild the remote calendar from the account's
 * first CalendarInfo, ask the server for its CTag and sync token, and compare the answers with the
 * local columns. Each test gets a new server and account from setUp, and tearDown stops the
 * server.
 */
package tk.beldavio.ical.caldav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CalendarContract;

import de.ralrenor.sardine.impl.CalDavSardineImpl;
import de.ralrenor.sardine.impl.SardineImpl;
import de.ralrenor.sardine.model.caldav.CalDavCalendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.caldav.CalDavClient;
import app.provider.proxy.AccountProvider;
import app.provider.proxy.BaseProvider;
import app.signal.SignalBroadcaster;
import tk.beldavio.ical.exceptions.EmptyEventBodyException;
import tk.beldavio.ical.exceptions.ExceptionToString;
import tk.beldavio.ical.inputAdapters.connectionhandles.ConnectionFactory;
import tk.beldavio.ical.model.SyncAccountSettings;
import tk.beldavio.ical.model.SyncRange;
import tk.beldavio.ical.model.caldav.CalDavCalendarWrapper;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.Event;
import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.ical.processor.StatusObject;
import tk.beldavio.ical.sync.ErrorCollector;
import tk.beldavio.ical.sync.ExportSyncUtils;
import tk.beldavio.ical.sync.ImportSyncUtils;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.ical.host.Host;

/**
 * The rules the CalDAV sync rests on, against the local server: change detection by CTag and sync
 * token, ETags, the sync range, and the paths of an empty event body and of a 404.
 */
@RunWith(RobolectricTestRunner.class)
public class CalDavRulesTest {

    private CalDavServer server;
    private Application app;
    private Account account;

    @Before
    public void setUp() throws Exception {
        app = Host.setUp();
        server = CalDavServer.start();
        server.put("a.ics", CalDavServer.event("a", "Team meeting", 1));
        server.put("b.ics", CalDavServer.event("b", "Review", 3));
        // The numbers are what syncRangeImportsOnlyItsDaysAndKeepsNoToken filters on: with
        // SyncRange(1, 2), only "Team meeting", created with 1, is imported, while 3 and -5 stay
        // out.
        server.put("c.ics", CalDavServer.event("c", "Retro", -5));
        account = CalDavSyncTest.createAccount(app, server);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void unchangedCtagSkipsTheImportAndTheSyncTokenFetchesOnlyChanges() throws Exception {
        CalDavSyncTest.syncBehindLicenceCheck(app, account);
        CalDavCalendar remote = remoteCalendar();
        // After a full sync, the local calendar row holds the same CTag and sync token as the
        // server's calendar.
        assertEquals(remote.getcTag(), calendarColumn(AndroidCalendar.CTAG));
        assertEquals(remote.getSyncToken(), calendarColumn(AndroidCalendar.SYNC_TOKEN));

        // A second sync with nothing changed leaves the calendar's collector without an import
        // listener, so no import ran.
        assertNull(collector(CalDavSyncTest.syncBehindLicenceCheck(app, account)).getImportListener());

        server.put("b.ics", CalDavServer.event("b", "Review moved", 4));
        ErrorCollector.Collector changed = collector(CalDavSyncTest.syncBehindLicenceCheck(app, account));
        // Exactly one event changed, so exactly one import succeeds; the new token stored locally
        // must match the server's current one.
        assertEquals(1, changed.getImportListener().getSuccess().countByState(ProcessListener.STATE.SUCCESS));
        assertEquals(1, events("Review moved"));
        assertEquals(remoteCalendar().getSyncToken(), calendarColumn(AndroidCalendar.SYNC_TOKEN));

        // A token the server no longer knows: the full listing takes over, and removes what is gone.
        setCalendarColumn(AndroidCalendar.SYNC_TOKEN, "http://radicale.org/ns/sync/unknown");
        server.delete("a.ics");
        assertFalse(CalDavSyncTest.syncBehindLicenceCheck(app, account).hasFailures());
        assertEquals(0, events("Team meeting"));
        assertEquals(1, events("Review moved"));
    }

    @Test
    public void syncRangeImportsOnlyItsDaysAndKeepsNoToken() throws Exception {
        AccountHelper helper = new AccountHelper(app);
        SyncAccountSettings settings = helper.getSettings(account);
        settings.setSyncRange(new SyncRange(1, 2));
        helper.setSettings(account, settings);
        CalDavSyncTest.syncBehindLicenceCheck(app, account);
        assertEquals(1, events("Team meeting"));
        assertEquals(0, events("Review"));
        assertEquals(0, events("Retro"));
        assertEquals(remoteCalendar().getcTag(), calendarColumn(AndroidCalendar.CTAG));
        // A ranged sync stores the CTag but no sync token; getString returns null for the empty
        // column.
        assertNull(calendarColumn(AndroidCalendar.SYNC_TOKEN));
    }

    @Test
    public void pushedEventKeepsTheServersEtagAndIsNotFetchedBack() throws Exception {
        CalDavSyncTest.syncBehindLicenceCheck(app, account);
        ContentValues changed = new ContentValues();
        changed.put(CalendarContract.Events.TITLE, "Review 2");
        app.getContentResolver().update(CalendarContract.Events.CONTENT_URI, changed, "title = ?", new String[] {"Review"});
        CalDavSyncTest.syncBehindLicenceCheck(app, account);
        try (Cursor cursor = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[] {Event.SYNC_ETAG},
                "title = ?", new String[] {"Review 2"}, null)) {
            assertTrue(cursor.moveToFirst());
            // After the push, the stored ETag equals the one the server gave "b.ics", so the next
            // sync does not see "Review 2" as a remote change.
            assertEquals(server.etag("b.ics"), cursor.getString(0));
        }

        server.put("a.ics", CalDavServer.event("a", "Team meeting moved", 2));
        ErrorCollector.Collector next = collector(CalDavSyncTest.syncBehindLicenceCheck(app, account));
        // Only "a.ics" changed on the server, so one success and not two shows the pushed "b.ics"
        // was not fetched back.
        assertEquals(1, next.getImportListener().getSuccess().countByState(ProcessListener.STATE.SUCCESS));
    }

    @Test
    public void eventGoneBeforeItsBodyIsAnEmptyBodyUnlessIgnored() throws Exception {
        ImportSyncUtils failing = importVanishing("b.ics");
        // The listing still names "b.ics", but its body is gone by download time, which counts as
        // one failure.
        assertEquals(1, failing.getActiveListener().getSuccess().countByState(ProcessListener.STATE.FAILED));
        StatusObject failure = (StatusObject) failing.getActiveListener().getEvents().stream()
                .filter(status -> ((StatusObject) status).getState() == ProcessListener.STATE.FAILED).findFirst().get();
        // The failure's exception must be an EmptyEventBodyException as judged by
        // ExceptionToString.instanceOf.
        assertTrue(ExceptionToString.instanceOf(failure.getException(), EmptyEventBodyException.class));

        // importVanishing deletes "b.ics" again, so the event is put back first.
        server.put("b.ics", CalDavServer.event("b", "Review", 3));
        AccountHelper helper = new AccountHelper(app);
        SyncAccountSettings settings = helper.getSettings(account);
        settings.setIgnoreEmptyBodies(true);
        helper.setSettings(account, settings);
        ImportSyncUtils ignoring = importVanishing("b.ics");
        // With ignoreEmptyBodies set, the same vanishing event gives no failure, and the other
        // events are still imported.
        assertEquals(0, ignoring.getActiveListener().getSuccess().countByState(ProcessListener.STATE.FAILED));
        assertEquals(1, events("Team meeting"));
    }

    @Test
    public void notFoundOnTheServerCountsAsGone() throws Exception {
        CalDavSyncTest.syncBehindLicenceCheck(app, account);
        // A local deletion of an event the server no longer has: the DELETE's 404 means done.
        app.getContentResolver().delete(CalendarContract.Events.CONTENT_URI, "title = ?", new String[] {"Review"});
        server.delete("b.ics");
        AccountHelper helper = new AccountHelper(app);
        ExportSyncUtils export = new ExportSyncUtils(SignalBroadcaster.forAccount(app, account), app,
                new AccountProvider(BaseProvider.forResolver(app), account), client(), helper.getSettings(account));
        export.startActiveListener();
        export.uploadLocalChanges(localCalendar(), remoteCalendar(), false);
        // The server answers the DELETE with a 404; this counts as one success, and afterwards no
        // "Review" row is left, not even a deleted one.
        assertEquals(1, export.getActiveListener().getSuccess().countByState(ProcessListener.STATE.SUCCESS));
        try (Cursor cursor = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, "title = ?",
                new String[] {"Review"}, null)) {
            assertEquals(0, cursor.getCount());
        }

        // A stored calendar that the server no longer has: the account's calendars are found again.
        CalDavCalendar gone = new CalDavCalendar(URI.create(server.url() + CalDavServer.USER + "/"));
        gone.setFullUrl(server.url() + CalDavServer.USER + "/old/");
        // The stored calendar points at a URL the server lacks; fetchCalendars finds the account's
        // real one, so exactly one result with the server's calendar URL comes back.
        List<CalDavCalendarWrapper> found = CalDavClient.fetchCalendars(CalDavServer.USER, server.url(), client(),
                Collections.singletonList(gone));
        assertEquals(1, found.size());
        assertEquals(server.calendarUrl(), found.get(0).getCalendar().getFullUrl());
    }

    /** An account whose server moved one of its calendars keeps the others it already had. */
    @Test
    public void accountUpdateKeepsTheCalendarsThatDidNotMove() throws Exception {
        AccountHelper helper = new AccountHelper(app);
        Account two = helper.createAccount(server.url(), "other", server.password, Arrays.asList(
                CalendarInfo.fromString(";Work;http://dav.test/other/work/", ";"),
                CalendarInfo.fromString(";Home;http://dav.test/other/home/", ";")));
        // Only Work's URL changes (http to https); both entries must stay stored, in the order
        // given.
        helper.updateAccount(two, server.url(), "other", server.password, Arrays.asList(
                CalendarInfo.fromString(";Work;https://dav.test/other/work/", ";"),
                CalendarInfo.fromString(";Home;http://dav.test/other/home/", ";")));
        List<CalendarInfo> stored = helper.getCalendarInfos(two);
        assertEquals(2, stored.size());
        assertEquals("https://dav.test/other/work/", stored.get(0).getFullUri());
        assertEquals("http://dav.test/other/home/", stored.get(1).getFullUri());
    }

    /** One import step of the sync, where the event vanishes from the server between listing and download. */
    private ImportSyncUtils importVanishing(String name) throws Exception {
        // The client deletes the event inside getMultiEventBodies, before super downloads the
        // bodies, so the listing and the download see different server states.
        CalDavSardineImpl vanishing = new CalDavSardineImpl(CalDavServer.USER, server.password, null, new SardineImpl.TraceOptions()) {
            @Override
            protected String buildUserAgent(String appVersion) {
                return "test";
            }

            @Override
            public void getMultiEventBodies(CalDavCalendar calendar, List events) throws IOException {
                try {
                    server.delete(name);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                super.getMultiEventBodies(calendar, events);
            }
        };
        SyncAccountSettings settings = new AccountHelper(app).getSettings(account);
        ImportSyncUtils utils = new ImportSyncUtils(SignalBroadcaster.forAccount(app, account), app,
                new AccountProvider(BaseProvider.forResolver(app), account), vanishing, settings);
        utils.startActiveListener();
        CalDavCalendar remote = remoteCalendar();
        AndroidCalendar local = localCalendar();
        // prepareImport runs before importEvents, and mergeListeners runs before the counts are
        // read; callers read getActiveListener only after this sequence.
        utils.prepareImport(remote, local);
        utils.importEvents(remote, local, 25, settings);
        utils.mergeListeners();
        return utils;
    }

    private CalDavSardineImpl client() {
        return ConnectionFactory.createCalDavClient(app, CalDavServer.USER, server.password);
    }

    private CalendarInfo calendarInfo() {
        return new AccountHelper(app).getCalendarInfos(account).get(0);
    }

    private CalDavCalendar remoteCalendar() throws Exception {
        // The calendar is rebuilt from the stored calendar home and full URL; getCalendarInfo then
        // fills in the server's current CTag and sync token.
        CalDavCalendar calendar = new CalDavCalendar(URI.create(calendarInfo().getCalendarHome()));
        calendar.setFullUrl(calendarInfo().getFullUri());
        client().getCalendarInfo(calendar);
        return calendar;
    }

    private AndroidCalendar localCalendar() {
        return CalDavClient.getAndroidCalendar(app, account, calendarInfo());
    }

    private static ErrorCollector.Collector collector(ErrorCollector errors) {
        // Exactly one calendar is synced, so the map must hold one collector, and that one is
        // returned.
        assertEquals(1, errors.getCollectorMap().size());
        return (ErrorCollector.Collector) errors.getCollectorMap().values().iterator().next();
    }

    private String calendarColumn(String column) {
        try (Cursor cursor = app.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, new String[] {column},
                "account_name = ?", new String[] {account.name}, null)) {
            // The account must have a calendar row; otherwise moveToFirst fails the assertion
            // instead of getString throwing.
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        }
    }

    private void setCalendarColumn(String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        // The write is made as the sync adapter of this account: CALLER_IS_SYNCADAPTER plus the
        // account name and type, as CalendarContract asks of sync-adapter writes.
        app.getContentResolver().update(CalendarContract.Calendars.CONTENT_URI.buildUpon()
                        .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                        .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, account.name)
                        .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, account.type).build(),
                values, "account_name = ?", new String[] {account.name});
    }

    private int events(String title) {
        // deleted = 0 leaves out rows that are only marked deleted, such as local deletions the
        // export has not yet cleared.
        try (Cursor cursor = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null,
                "title = ? AND deleted = 0", new String[] {title}, null)) {
            return cursor.getCount();
        }
    }
}
