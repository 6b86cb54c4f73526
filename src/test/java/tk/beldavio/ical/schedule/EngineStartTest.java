/*
 * Tests the engine's starts that do not come from a due job. The boot broadcast plans the stored
 * schedules again. A schedule whose network is missing moves to a separate pending job (id 1000)
 * and runs once a connection exists. The dashboard's start-all runs only the schedules picked in
 * its dialogs. Each test first queues engine requests and flushes them with
 * SystemJobs.runQueuedWork, then reads JobScheduler or WorkManager state. Runs are expected to end
 * FAILED, as every background run does here; the checks are on whether and which runs happened.
 */
package tk.beldavio.ical.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tk.beldavio.ical.schedule.ScheduleFixture.*;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.work.WorkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.views.network.NetworkTypeWidget;
import tk.beldavio.icalimportexport.generic.R;
import tk.beldavio.ical.host.Host;
import tk.beldavio.ical.host.SystemJobs;

/**
 * The engine's starts other than a due job: boot, a network that comes back, and
 * the dashboard's start-all.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineStartTest {

    /**
     * The Robolectric application, used as the context for the database, system services and
     * broadcasts.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private long work;

    @Before
    public void setUp() {
        Host.setUp();
        // Every test's schedules target this one calendar.
        work = addCalendar("Work");
    }

    private Job lastJob(Schedule schedule) {
        // The most recent Job recorded for the schedule, or null if it never ran.
        return Database.getInstance(context).getLastJob(schedule.getId());
    }

    @Test
    public void bootReceiverPlansTheSchedulesAgain() throws Exception {
        Schedule schedule = saveSchedule(Schedule.TYPE.IMPORT, work, null, true);
        // Plans the schedule; the request takes effect when the queued work is flushed on the next
        // line.
        JobService.requestRetrigger("test", context, JobService.createWhoFromSchedule(schedule));
        SystemJobs.runQueuedWork();
        // The job is pending under the schedule id cast to int.
        assertNotNull(SystemJobs.scheduler().getPendingJob((int) schedule.getId()));

        // The device restarts: its jobs are gone, and the app's last boot call lies before it.
        SystemJobs.scheduler().cancelAll();
        PreferencesGen.getInstance(context).setLastBoot(System.currentTimeMillis() - 3600_000L);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Gives the boot receiver time to handle the broadcast before its queued requests are
        // flushed.
        Host.runFor(200);
        SystemJobs.runQueuedWork();

        assertNotNull(SystemJobs.scheduler().getAllPendingJobs().toString(),
                SystemJobs.scheduler().getPendingJob((int) schedule.getId()));
        // The job carries its schedule id in the "id" extra. The int is widened to long for the
        // comparison.
        assertEquals(schedule.getId(), SystemJobs.scheduler().getPendingJob((int) schedule.getId()).getExtras().getInt("id"));
    }

    /** A due schedule without its network waits for a connection, then runs when one comes. */
    @Test
    public void dueScheduleWithoutNetworkRunsWhenTheNetworkComesBack() throws Exception {
        Schedule schedule = saveSchedule(Schedule.TYPE.IMPORT, work, null, true);
        // ALL requires some connection, so this schedule cannot run while there is none.
        schedule.setNetworkType(NetworkTypeWidget.NETWORK_TYPE.ALL);
        Database.getInstance(context).saveSchedule(schedule);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        JobService.requestRetrigger("test", context, JobService.createWhoFromSchedule(schedule));
        SystemJobs.runQueuedWork();

        // Fires the schedule's due job while the device is offline.
        SystemJobs.startJob((int) schedule.getId());
        SystemJobs.runQueuedWork();
        String tag = Long.toString(schedule.getId());
        // No work was enqueued under the schedule's tag, so the run did not start.
        assertTrue(WorkManager.getInstance(context).getWorkInfosByTag(tag).get().isEmpty());
        // Instead, job 1000 waits for the network to return.
        assertNotNull(SystemJobs.scheduler().getPendingJob(1000));

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // Firing the network job with mobile now connected starts the waiting schedule.
        SystemJobs.startJob(1000);
        assertTrue(SystemJobs.runUntilDone(tag, 30_000));

        assertEquals(Job.STATUS.FAILED, lastJob(schedule).getStatus());
        // Once it has run, the network job is no longer pending.
        assertNull(SystemJobs.scheduler().getPendingJob(1000));
    }

    /** The dashboard's start-all runs the schedules of the types the user picks. */
    @Test
    public void startAllRunsTheSchedulesOfThePickedTypes() throws Exception {
        Schedule imports = saveSchedule(Schedule.TYPE.IMPORT, work, null, true);
        Schedule exports = saveSchedule(Schedule.TYPE.EXPORT, work, null, true);
        // start() passes the licence and about dialogs, so the dashboard is ready to use.
        StartActivity activity = start(work);

        activity.findViewById(R.id._createSchedule).performClick();
        ((androidx.appcompat.app.AlertDialog) awaitDialog("Planned import (1)")).getListView().performItemClick(null, 0, 0);
        clickWhenShown("Start selected", DialogInterface.BUTTON_POSITIVE);
        assertEquals(context.getString(R.string._schedulesStartingMessage), ShadowToast.getTextOfLatestToast());

        // The import schedule ran; its FAILED status only shows that a run took place.
        assertTrue(SystemJobs.runUntilDone(Long.toString(imports.getId()), 30_000));
        assertEquals(Job.STATUS.FAILED, lastJob(imports).getStatus());
        // The export schedule was not picked, so it never ran and has no Job.
        assertNull(lastJob(exports));
    }
}
