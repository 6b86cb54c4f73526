/*
 * Builds a real sync conflict against a local CalDavServer and resolves it from the sync report
 * screen. A first sync fills the device; a narrowed sync range, a server-side delete and a local
 * edit then make the next sync fail. The failing ErrorCollector is serialized into a file made by
 * FileContentProvider and handed to SyncerReportActivity in an intent. The test clicks the
 * forced-remote-update view, confirms it, and polls the server until the device's title is there.
 * Finally "Sync again" must yield exactly one sync request for the account.
 */
package tk.beldavio.ical.caldav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Pair;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

import app.resources.ResourceIds;
import app.resources.ViewIds;
import tk.beldavio.ical.FileContentProvider;
import tk.beldavio.ical.host.Host;
import tk.beldavio.ical.host.SystemJobs;
import tk.beldavio.ical.model.SyncAccountSettings;
import tk.beldavio.ical.model.SyncRange;
import tk.beldavio.ical.sync.ErrorCollector;
import tk.beldavio.ical.sync.ResolutionTask;
import tk.beldavio.ical.sync.SyncerReportActivity;
import tk.beldavio.ical.tools.caldav.AccountHelper;

/**
 * A sync conflict (412: the device changed an event that the server removed) in the report,
 * resolved by forcing the local version onto the server.
 */
@RunWith(RobolectricTestRunner.class)
public class CalDavResolutionTest {

    private CalDavServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.setUp();
        server = CalDavServer.start();
    }

    @After
    public void tearDown() {
        // If CalDavServer.start threw in setUp, server is still null, and tearDown still runs.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void conflictIsResolvedByForcedRemoteUpdate() throws Exception {
        server.put("a.ics", CalDavServer.event("a", "Team meeting", 1));
        server.put("b.ics", CalDavServer.event("b", "Review", 3));
        Account account = CalDavSyncTest.createAccount(app, server);
        // The first sync must succeed so that both events exist on the device before the conflict
        // is built.
        assertFalse(CalDavSyncTest.syncBehindLicenceCheck(app, account).hasFailures());

        // From now on only the next two days are synced, so the server's removal of "Review" is not
        // fetched before the local change of it is sent with the old ETag.
        AccountHelper helper = new AccountHelper(app);
        SyncAccountSettings settings = helper.getSettings(account);
        // With SyncRange(0, 1), "Review", created with 3, falls outside the range, so the next
        // sync does not learn of its deletion.
        settings.setSyncRange(new SyncRange(0, 1));
        helper.setSettings(account, settings);
        server.delete("b.ics");
        ContentValues changed = new ContentValues();
        changed.put(CalendarContract.Events.TITLE, "Review on the device");
        // Only the row titled "Review" is changed; this is the event the server has just lost.
        app.getContentResolver().update(CalendarContract.Events.CONTENT_URI, changed, "title = ?", new String[] {"Review"});
        ErrorCollector collector = CalDavSyncTest.syncBehindLicenceCheck(app, account);
        // The upload with the old ETag is refused, so this sync must record failures.
        assertTrue(collector.hasFailures());

        // The report, as CalDavSyncAdapter.reportErrors hands it to SyncerReportActivity.
        FileContentProvider.prepareDirectory(app);
        // The directory is prepared before createFile; the file is named by the account name's
        // hash code, made a String by the "" prefix.
        Pair<File, Uri> file = FileContentProvider.createFile(app, "" + account.name.hashCode());
        collector.bindContext(app);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file.first))) {
            out.writeObject(collector);
        }
        Intent intent = new Intent(app, SyncerReportActivity.class)
                .putExtras(SyncerReportActivity.createDataBundle(account.name, file.second));
        SyncerReportActivity activity = Robolectric.buildActivity(SyncerReportActivity.class, intent).setup().get();

        View root = activity.getWindow().getDecorView();
        // Resolution views are matched by identity with the enum constant set as their tag; if
        // none shows within 10000 ms, the dump of the view tree is the failure message.
        assertTrue(Host.dump(root), Host.idleUntil(() -> CalDavScreensTest.find(root,
                v -> v.getTag() == ResolutionTask.OPERATION.UPDATE_REMOTELY_FORCED) != null, 10000));
        CalDavScreensTest.find(root, v -> v.getTag() == ResolutionTask.OPERATION.UPDATE_REMOTELY_FORCED).performClick();
        CalDavScreensTest.clickDialogButton(ResourceIds.confirmResolutionTitle, DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.idleUntil(() -> {
            try {
                // server.get throws checked exceptions, which the lambda rethrows unchecked.
                return server.get("b.ics") != null && server.get("b.ics").contains("SUMMARY:Review on the device");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 10000));

        // "Sync again" asks JobService for a sync of the account.
        activity.findViewById(ViewIds.sync_again_button).performClick();
        // runQueuedWork runs the queued job, so the shadow resolver records the account's sync
        // request and the count can be checked as exactly 1.
        SystemJobs.runQueuedWork();
        assertEquals(1, ShadowContentResolver.getStatus(account, CalendarContract.AUTHORITY).syncRequests);
    }
}
