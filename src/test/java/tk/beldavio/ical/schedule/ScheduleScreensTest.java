/*
 * Drives the app under Robolectric from StartActivity through the import, export and transfer
 * settings screens. The import and export tests build a schedule on its screens, find it in the
 * list, check that the system job scheduler holds a pending job whose id is the schedule id, and
 * run it. The transfer test saves its schedule directly in the database and only runs it. Runs
 * happen either through SystemJobs or by pull-to-refresh on the detail screen, and each test then
 * checks the last Job status and the calendar events or the written file. The private helpers all
 * read the activity field, so each test must call start(...) before using them. After each UI
 * action the code waits with Host.runFor or Host.runUntil so that the screens' background work can
 * finish.
 */
package tk.beldavio.ical.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tk.beldavio.ical.schedule.ScheduleFixture.*;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.fragments.FavoriteImportFragment;
import app.schedule.ExportOptionsFragment;
import app.schedule.ImportScheduleFragment;
import app.schedule.ImportSettingsFragment;
import app.schedule.ScheduleDetailFragment;
import app.schedule.TransferSettingsFragment;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.host.Host;
import tk.beldavio.ical.host.SystemJobs;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.icalimportexport.generic.R;

/**
 * Import and export schedules made on their screens, listed, planned with the system's job
 * scheduler, run by it, run now from the detail screen, and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleScreensTest {

    /**
     * The Robolectric application; Database, the notification manager and the string lookups all
     * use it.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by each test from start(work); every helper below reads it, so none of them may run
     * before that call.
     */
    private StartActivity activity;

    @Before
    public void setUp() {
        Host.setUp();
    }

    /**
     * Looks up the id in the view of whatever top(activity) gives rather than in the activity's
     * own layout; the tests use activity.findViewById for the menu entries that live outside that
     * view.
     */
    private View view(int id) {
        return top(activity).getView().findViewById(id);
    }

    /**
     * The match uses ==, so the spinner's items must be the enum constants themselves; if no item
     * matches, the selection stays where it was. Host.runFor(300) then lets the selection take
     * effect before the next step.
     */
    private void chooseType(CredentialInputAdapter.TYPE type) {
        Spinner types = (Spinner) view(R.id.internet_type);
        for (int i = 0; i < types.getCount(); i++) {
            if (types.getItemAtPosition(i) == type) {
                types.setSelection(i);
            }
        }
        Host.runFor(300);
    }

    /** The user picks a document in the system's file picker. */
    private void pickDocument(String action, Uri document) {
        // If the browse button starts no activity for result, getNextStartedActivityForResult
        // gives null and this line throws. The action check tells the two flows apart: import
        // expects ACTION_OPEN_DOCUMENT and export expects ACTION_CREATE_DOCUMENT. receiveResult
        // then hands RESULT_OK with the document URI back to the activity, as the picker would.
        view(R.id.internet_browse).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        Host.runFor(300);
    }

    /** Every day, every hour, the whole day. */
    private void hourly() {
        // Each child of intervalDayBoxes is taken to be a group whose first child is the day's
        // CheckBox, so any other layout fails the cast. Position 2 of periodicUnit, together with
        // the value "1", is what this helper uses for "every hour".
        ViewGroup boxes = (ViewGroup) view(R.id.intervalDayBoxes);
        for (int i = 0; i < boxes.getChildCount(); i++) {
            ((CheckBox) ((ViewGroup) boxes.getChildAt(i)).getChildAt(0)).setChecked(true);
        }
        ((Spinner) view(R.id.periodicUnit)).setSelection(2);
        ((EditText) view(R.id.periodicValue)).setText("1");
    }

    /**
     * Rows are counted without footers, and headers are not subtracted: a list with one schedule
     * and one footer has getCount() 2 and counts as 1. Host.runUntil waits up to 10_000 for the
     * count; the assertEquals after it repeats the check, so a timeout fails with a dump of the
     * screen as its message.
     */
    private ListView awaitList(int id, int items) {
        ListView list = (ListView) view(id);
        Host.runUntil(() -> list.getAdapter() != null
                && list.getAdapter().getCount() - list.getFooterViewsCount() == items, 10_000);
        assertEquals(Host.dump(top(activity).getView()), items, list.getAdapter().getCount() - list.getFooterViewsCount());
        return list;
    }

    /**
     * The pull-to-refresh gesture as it completes: the layout shows its spinner and tells its
     * listener (which it does at the end of an animation that Robolectric does not draw).
     */
    private void pullToRefresh() {
        // setRefreshing(true) only shows the spinner and never calls the listener. The listener is
        // therefore read from SwipeRefreshLayout's private field mListener by reflection and
        // called directly, which breaks if that library renames the field.
        SwipeRefreshLayout layout = (SwipeRefreshLayout) view(R.id.schedule_detail_refresh);
        layout.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
    }

    private void clickLatest(int button) {
        // Takes the dialog shown last and clicks one of its buttons, whether it is an appcompat or
        // a platform AlertDialog. If no dialog was shown the call throws, and any other dialog
        // type fails the cast.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        (dialog instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(button)
                : ((android.app.AlertDialog) dialog).getButton(button)).performClick();
        Host.runFor(300);
    }

    private static String notificationText(Notification notification) {
        // Builds the "title: text" form that the import test compares against; a missing extra is
        // printed as "null".
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void importScheduleIsMadeListedPlannedRunByTheSystemAndRunNow() throws Exception {
        // The Work calendar starts empty, and the stored two.ics is offered as a local document
        // for the picker to return.
        long work = addCalendar("Work");
        Uri document = Host.localDocument(storedFile("/schedule/two.ics", "team.ics"));
        activity = start(work);

        activity.findViewById(R.id._settingsImport).performClick();
        awaitTop(activity, ImportSettingsFragment.class);
        // The licence dialog is answered with its negative button before the settings screen's
        // primary button is used.
        clickWhenShown("License", DialogInterface.BUTTON_NEGATIVE);
        view(R.id.button_primary).performClick();
        awaitTop(activity, FavoriteImportFragment.class);
        chooseType(CredentialInputAdapter.TYPE.DOCUMENT);
        pickDocument(Intent.ACTION_OPEN_DOCUMENT, document);
        view(R.id.favorite_import_button).performClick();
        awaitTop(activity, ImportScheduleFragment.class);
        hourly();
        view(R.id.save).performClick();
        // The "No tag set" prompt that follows saving is answered with its negative button; the
        // flow then returns to the import settings list.
        clickWhenShown("No tag set", DialogInterface.BUTTON_NEGATIVE);

        awaitTop(activity, ImportSettingsFragment.class);
        ListView list = awaitList(R.id.list, 1);
        // The list item is the Schedule itself; its long id is narrowed to int below wherever it
        // is used as a job id, so the test relies on the id fitting in an int.
        Schedule schedule = (Schedule) list.getAdapter().getItem(0);
        assertTrue(Host.dump(list), Host.dump(list).contains("Work"));

        // The saved schedule gets its job at the system's job scheduler.
        SystemJobs.runQueuedWork();
        JobInfo job = SystemJobs.scheduler().getPendingJob((int) schedule.getId());
        assertNotNull(SystemJobs.scheduler().getAllPendingJobs().toString(), job);
        assertEquals(tk.beldavio.ical.services.PlannedOperationJobReceiver.class.getName(), job.getService().getClassName());
        // The extra is read as an int and widened back to long for the comparison with the
        // schedule id.
        assertEquals(schedule.getId(), job.getExtras().getInt("id"));

        // When it is due, the system starts the job; WorkManager runs the schedule, whose licence
        // check the refusing licence server fails.
        SystemJobs.startJob((int) schedule.getId());
        // SystemJobs identifies the run by the schedule id as a string and waits up to 30_000 for
        // it to finish.
        assertTrue(SystemJobs.runUntilDone(Long.toString(schedule.getId()), 30_000));
        Job failed = Database.getInstance(context).getLastJob(schedule.getId());
        assertEquals(Job.STATUS.FAILED, failed.getStatus());
        List<Notification> notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Exactly one notification is expected, so a second notification from the same run would
        // fail here.
        assertEquals(1, notifications.size());
        assertEquals(context.getString(R.string.importFailedTitle) + ": " + failed.getExceptionString(),
                notificationText(notifications.get(0)));
        // The licence error is one the user can fix: the notification offers to sync again.
        assertEquals(context.getString(R.string.errorActionFix), notifications.get(0).actions[0].title.toString());
        // The failed run added no events, and the job is still pending afterwards, so a failure
        // does not cancel the schedule.
        assertEquals(Collections.emptyList(), titles(work));
        assertNotNull(SystemJobs.scheduler().getPendingJob((int) schedule.getId()));

        // The detail screen shows the failed run; run now imports the file.
        list.performItemClick(null, 0, 0);
        awaitTop(activity, ScheduleDetailFragment.class);
        ListView history = awaitList(R.id.schedule_detail_list, 1);
        assertTrue(Host.dump(history), Host.dump(history).contains(failed.getExceptionString()));
        pullToRefresh();
        // The history list grows from the one failed entry to two, and the dump must contain "2 of
        // 2".
        Host.runUntil(() -> titles(work).size() == 2, 20_000);
        assertEquals(Arrays.asList("Standup", "Review"), titles(work));
        history = awaitList(R.id.schedule_detail_list, 2);
        assertEquals(Job.STATUS.SUCCESS, Database.getInstance(context).getLastJob(schedule.getId()).getStatus());
        assertTrue(Host.dump(history), Host.dump(history).contains("2 of 2"));
    }

    @Test
    public void exportScheduleIsMadeListedPlannedWritesItsFileOnRunNowAndIsDeleted() throws Exception {
        long work = addCalendar("Work");
        // The two events get fixed start times in epoch milliseconds; the export must write both
        // as SUMMARY lines.
        addEvent(work, "Standup", 1718006400000L);
        addEvent(work, "Review", 1718110800000L);
        // The export target is a plain file in the app's external files dir, offered through a
        // document URI so that the test can read its bytes afterwards.
        File file = new File(context.getExternalFilesDir(null), "work.ics");
        Uri document = Host.localDocument(file);
        activity = start(work);

        activity.findViewById(R.id._settingsExport).performClick();
        awaitTop(activity, ExportOptionsFragment.class);
        clickWhenShown("License", DialogInterface.BUTTON_NEGATIVE);
        view(R.id.button_primary).performClick();
        awaitTop(activity, app.fragments.ExportFragment.class);
        chooseType(CredentialInputAdapter.TYPE.DOCUMENT);
        pickDocument(Intent.ACTION_CREATE_DOCUMENT, document);
        // This button leads on from the export screen to the schedule screen.
        view(R.id._favEople).performClick();
        awaitTop(activity, app.schedule.ExportFragment.class);
        hourly();
        // Saving the schedule returns to ExportOptionsFragment, where the new schedule must be the
        // only list item.
        view(R.id.interval_button).performClick();

        awaitTop(activity, ExportOptionsFragment.class);
        ListView list = awaitList(R.id.list, 1);
        Schedule schedule = (Schedule) list.getAdapter().getItem(0);
        SystemJobs.runQueuedWork();
        assertNotNull(SystemJobs.scheduler().getPendingJob((int) schedule.getId()));

        list.performItemClick(null, 0, 0);
        awaitTop(activity, ScheduleDetailFragment.class);
        pullToRefresh();
        // One history entry after the pull-to-refresh means the run-now finished before the file
        // is read.
        awaitList(R.id.schedule_detail_list, 1);
        // The file is read as UTF-8, and both event titles must appear as SUMMARY lines.
        String written = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(written, written.contains("SUMMARY:Standup") && written.contains("SUMMARY:Review"));
        assertEquals(Job.STATUS.SUCCESS, Database.getInstance(context).getLastJob(schedule.getId()).getStatus());

        view(R.id.schedule_detail_delete).performClick();
        // The delete confirmation is accepted with its positive button.
        clickLatest(DialogInterface.BUTTON_POSITIVE);
        awaitTop(activity, ExportOptionsFragment.class);
        awaitList(R.id.list, 0);
        // Queued work runs first, and then both the schedule row and its pending job must be gone.
        SystemJobs.runQueuedWork();
        assertNull(Database.getInstance(context).getSchedule(schedule.getId(), false));
        assertNull(SystemJobs.scheduler().getPendingJob((int) schedule.getId()));
    }

    /** A scheduled transfer with the move option moves the events: the source is emptied. */
    @Test
    public void transferScheduleRunNowMovesTheEvents() throws Exception {
        long work = addCalendar("Work");
        long archive = addCalendar("Archive");
        addEvent(work, "Standup", 1718006400000L);
        addEvent(work, "Review", 1718110800000L);
        // The schedule is built in code, then given its destination calendar and the purge option,
        // and saved a second time so these changes are stored before the screen loads it.
        Schedule move = saveSchedule(Schedule.TYPE.TRANSFER, work, null, true);
        move.setDestinationCalendarId(archive);
        move.getExportConfiguration().setPurgeCalendarAfterTransfer(true);
        Database.getInstance(context).saveSchedule(move);
        activity = start(work);

        activity.findViewById(R.id._settingsTransfer).performClick();
        awaitTop(activity, TransferSettingsFragment.class);
        clickWhenShown("License", DialogInterface.BUTTON_NEGATIVE);
        // The transfer list shows exactly the one saved schedule, and clicking it opens its detail
        // screen.
        awaitList(R.id.list, 1).performItemClick(null, 0, 0);
        awaitTop(activity, ScheduleDetailFragment.class);
        pullToRefresh();
        awaitList(R.id.schedule_detail_list, 1);

        // Both events now sit in Archive in the same order, and Work is empty because the purge
        // option was set.
        assertEquals(Arrays.asList("Standup", "Review"), titles(archive));
        assertEquals(Collections.emptyList(), titles(work));
    }
}
