/*
 * Drives the CalDAV screens of StartActivity against a local CalDavServer. Each test launches the
 * app as the launcher would, gets past the start dialogs, and then clicks views found in the top
 * child of the fragment container. After each click it idles for fixed times or polls for the next
 * view or dialog. It then checks the results in AccountManager, the calendar rows and
 * ShadowContentResolver's sync records. find, clickDialogButton and dialogTitled are
 * package-visible, and CalDavResolutionTest reuses them.
 */
package tk.beldavio.ical.caldav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.Predicate;

import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.signal.SignalBroadcaster;
import tk.beldavio.icalimportexport.generic.R;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.host.Host;
import tk.beldavio.ical.host.SystemJobs;
import tk.beldavio.ical.tools.caldav.AccountHelper;

/**
 * The CalDAV screens with the local server: setting up, editing and removing an account; one
 * calendar's history and sync-now.
 */
@RunWith(RobolectricTestRunner.class)
public class CalDavScreensTest {

    private CalDavServer server;
    private StartActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        server = CalDavServer.start();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void setUpEditAndRemoveAccount() throws Exception {
        activity = startApp();
        click(R.id._createCalendar);
        await(ViewIds.O0);
        click(ViewIds.O0);
        clickText(activity.getString(ResourceIds.caldav_provider_custom));
        await(ViewIds.D0);
        ((EditText) find(ViewIds.D0)).setText(server.url());
        ((EditText) find(ViewIds.I0)).setText(CalDavServer.USER);
        ((EditText) find(ViewIds.G0)).setText(server.password);
        click(ViewIds.H0);
        await(ViewIds.calendarList);
        // Clicks the view with id caldav_color_bar inside the row that shows "Work", not the row
        // itself.
        clickText("Work", ViewIds.caldav_color_bar);
        click(ViewIds.confirmButton);
        await(ViewIds.caldav_create_save);
        click(ViewIds.caldav_create_save);
        clickDialogButton(ResourceIds.k, DialogInterface.BUTTON_POSITIVE); // the sync summary
        await(ViewIds.schedule_edit);

        AccountManager manager = AccountManager.get(activity);
        // Exactly one account of this type, named user@url, with the server's password stored in
        // AccountManager.
        Account[] accounts = manager.getAccountsByType("tk.beldavio.icalimportexport");
        assertEquals(1, accounts.length);
        assertEquals(CalDavServer.USER + "@" + server.url(), accounts[0].name);
        assertEquals(server.password, manager.getPassword(accounts[0]));
        assertEquals(1, countCalendars(accounts[0], "Work"));
        SystemJobs.runQueuedWork(); // the periodic sync that CalDavCreateFragment2 asked JobService for
        // After the queued job runs, the account syncs automatically and has exactly one periodic
        // sync.
        assertTrue(ContentResolver.getSyncAutomatically(accounts[0], CalendarContract.AUTHORITY));
        assertEquals(1, ContentResolver.getPeriodicSyncs(accounts[0], CalendarContract.AUTHORITY).size());

        // Edit: the server's password changed, so the automatic test fails and the user enters the new one.
        server.setPassword("changed1");
        click(ViewIds.schedule_edit);
        assertTrue(Host.idleUntil(() -> dialogTitled(ResourceIds.F2) != null, 10000)); // the connection error
        dialogTitled(ResourceIds.F2).dismiss();
        // Once the error dialog is dismissed, the form is shown again for the new password.
        assertTrue(find(ViewIds.F0).isShown());
        ((EditText) find(ViewIds.G0)).setText("changed1");
        click(ViewIds.H0);
        await(ViewIds.calendarList);
        // The new password is stored as soon as the connection test passes, before the calendar
        // choice is confirmed.
        assertEquals("changed1", manager.getPassword(accounts[0]));
        click(ViewIds.confirmButton);
        await(ViewIds.caldav_create_save);
        ((EditText) find(R.id.nameEdit)).setText("Office");
        click(ViewIds.caldav_create_save); // no calendar added or dropped: no summary
        await(ViewIds.schedule_delete);
        assertEquals("Office", new AccountHelper(activity).getSettings(accounts[0]).getName());

        // Remove: the list's delete button, confirmed.
        click(ViewIds.schedule_delete);
        clickDialogButton(ResourceIds.g2, DialogInterface.BUTTON_POSITIVE); // the confirmation
        // The result of idleUntil is ignored; the assertion below reports a timeout.
        Host.idleUntil(() -> manager.getAccountsByType("tk.beldavio.icalimportexport").length == 0, 5000);
        assertEquals(0, manager.getAccountsByType("tk.beldavio.icalimportexport").length);
        // The account's "Work" calendar row is gone along with the account.
        assertEquals(0, countCalendars(accounts[0], "Work"));
    }

    private static int countCalendars(Account account, String name) {
        try (Cursor cursor = Host.calendars.query(CalendarContract.Calendars.CONTENT_URI, null,
                "account_name = ? AND account_type = ? AND calendar_displayName = ?",
                new String[] {account.name, account.type, name}, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void calendarHistoryAndSyncNow() throws Exception {
        Account account = CalDavSyncTest.createAccount(RuntimeEnvironment.getApplication(), server);
        // The refused sync still leaves one job in the calendar's history, which the list shows in
        // the check below.
        CalDavSyncTest.syncThroughSyncService(account); // refused for want of a licence: one failed job
        activity = startApp();
        click(R.id._createCalendar);
        await(ViewIds.schedule_edit);
        ListView calendars = (ListView) find(ViewIds.Q0);
        // Opens the first calendar of the list, the only one the account has.
        calendars.performItemClick(calendars.getChildAt(0), 0, calendars.getItemIdAtPosition(0));
        await(ViewIds.one_caldav_list);
        ListView history = (ListView) find(ViewIds.one_caldav_list);
        assertTrue(Host.idleUntil(() -> history.getAdapter() != null && history.getAdapter().getCount() == 2, 5000)); // job + footer

        // The swipe gesture is not simulated; the layout's private mListener is read by reflection
        // and called directly.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(find(ViewIds.one_caldav_refresh), "mListener");
        pull.onRefresh();
        SystemJobs.runQueuedWork();
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, CalendarContract.AUTHORITY);
        assertEquals(1, status.syncRequests);
        // The pull-to-refresh requests exactly one sync, with the extra fromUser set to true.
        assertTrue(status.syncExtras.getBoolean("fromUser"));
    }

    /** Sync with the list open: the account's sync reaches the list, which marks a calendar while its chapter runs. */
    @Test
    public void listFollowsTheSyncOfItsAccount() throws Exception {
        Account account = CalDavSyncTest.createAccount(RuntimeEnvironment.getApplication(), server);
        activity = startApp();
        click(R.id._createCalendar);
        await(ViewIds.schedule_edit);
        CalDavSyncTest.syncThroughSyncService(account); // started, then refused for want of a licence
        Host.idleFor(400);
        Predicate<View> marker = v -> v.getId() == ViewIds.schedule_selected_marker;
        // The refused sync leaves no calendar marked.
        assertNull(find(screen(), marker));

        // What syncCalendar reports after requireLicense, through the adapter's own broadcaster.
        SignalBroadcaster status = SignalBroadcaster.forAccount(activity, account);
        // The chapter is named by the first calendar's full URI; the marker shows while the
        // chapter is open and goes once finishChapter is called.
        status.startChapter(new AccountHelper(activity).getCalendarInfos(account).get(0).getFullUri());
        Host.idleFor(400);
        assertNotNull(find(screen(), marker));
        status.finishChapter();
        Host.idleFor(400);
        assertNull(find(screen(), marker));
        status.close();
    }

    private View screen() {
        ViewGroup container = activity.findViewById(R.id.fragmentContainer);
        // The current screen is the last child of the fragment container; find and screen look
        // only there.
        return container.getChildAt(container.getChildCount() - 1);
    }

    private View find(int id) {
        return screen().findViewById(id);
    }

    private void await(int id) {
        // The dump in the message is taken before waiting, so it shows the tree as it was when
        // await was called.
        assertTrue("no view " + id + " in\n" + Host.dump(activity.getWindow().getDecorView()),
                Host.idleUntil(() -> find(id) != null && find(id).isShown(), 10000));
    }

    private void click(int id) {
        View view = find(id);
        assertNotNull(view);
        view.performClick();
        // Each click is followed by a fixed 400 ms idle so the screen can react.
        Host.idleFor(400);
    }

    /** Clicks the row that shows the text, or the view with the given id in that row. */
    private void clickText(String text, int... id) {
        View view = withText(screen(), text);
        assertNotNull(text + " in\n" + Host.dump(screen()), view);
        // Climbs from the matching TextView until an ancestor has a click listener or, when an id
        // is given, contains a view with that id.
        while (!view.hasOnClickListeners() && (id.length == 0 || view.findViewById(id[0]) == null)) {
            view = (View) view.getParent();
        }
        (id.length == 0 ? view : view.findViewById(id[0])).performClick();
        Host.idleFor(400);
    }

    private static View withText(View view, String text) {
        // Matches a TextView whose text equals the string exactly.
        return find(view, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    /** The first shown view of the tree that matches. */
    static View find(View view, Predicate<View> matches) {
        // Depth-first, parent before children. A match that is not shown is passed over, but the
        // search continues into its children.
        if (matches.test(view) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), matches);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Starts the app as the launcher does, accepts the about dialog and closes the others (the licence error). */
    private StartActivity startApp() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName("tk.beldavio.icalimportexport.generic", StartActivity.class.getName());
        // The intent names the app's package and StartActivity, as a launcher's ACTION_MAIN intent
        // would.
        StartActivity started = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        // This dialog can take up to 20000 ms to appear. Its positive button accepts it, and every
        // other dialog shown so far is then dismissed.
        assertTrue(Host.idleUntil(() -> dialogTitled(ResourceIds.l2) != null, 20000));
        dialogTitled(ResourceIds.l2).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
        Host.idleFor(300);
        return started;
    }

    /** Presses a button of the dialog with that title once it shows. */
    static void clickDialogButton(int title, int which) {
        assertTrue("dialog " + title, Host.idleUntil(() -> dialogTitled(title) != null, 10000));
        // Waits up to 10000 ms for the dialog, presses the given button, then idles 400 ms.
        dialogTitled(title).getButton(which).performClick();
        Host.idleFor(400);
    }

    static AlertDialog dialogTitled(int title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView view = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
            // getShownDialogs also lists dialogs already closed, so only dialogs still showing
            // whose alertTitle equals the resolved title string count.
            if (dialog.isShowing() && view != null && view.getText().toString().equals(dialog.getContext().getString(title))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }
}
