/*
 * Tests for the rules the scheduling engine depends on. Interval computes the next run from an
 * injected clock, and Schedule skips runs that come too soon. Backoff sets the delay of the
 * pending system job. NetworkUtils judges the active connection and the pinned WLANs. A run's
 * outcome becomes a Job through ScheduleRunner's private result builder, reached by reflection.
 * Interval.injectedTime is static and shared across tests, so it is reset after each one, and
 * Host.setUp gives each test a fresh process.
 */
package tk.beldavio.ical.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tk.beldavio.ical.schedule.ScheduleFixture.*;

import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import app.provider.proxy.BaseProvider;
import app.support.CalendarTools;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Interval;
import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.WlanItem;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.InsertProcessor;
import tk.beldavio.ical.services.RunningMuini;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.tools.network.NetworkUtils;
import tk.beldavio.ical.views.network.NetworkTypeWidget.NETWORK_TYPE;
import tk.beldavio.ical.host.Host;
import tk.beldavio.ical.host.SystemJobs;

/** The rules the planner engine rests on. */
@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {

    /**
     * The Robolectric application, which serves as the context for system services, the database
     * and the engine calls.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // A fresh host per test, so schedules, pending jobs and notifications from one test never
        // reach the next.
        Host.setUp();
    }

    @After
    public void tearDown() {
        // injectedTime is static; if it kept a June value, the next test's Interval would compute
        // against that fixed clock.
        Interval.injectedTime = 0;
    }

    /** 12 June 2024 was a Wednesday. */
    private static long june(int day, int hour, int minute) {
        // Uses the default time zone, as Interval does when it reads the same millis back.
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes seconds and milliseconds, so the expected values compare exactly with the
        // results.
        calendar.clear();
        calendar.set(2024, Calendar.JUNE, day, hour, minute);
        return calendar.getTimeInMillis();
    }

    private static long next(String interval, long now, long lastRun) {
        // Sets the engine's "now" first, because calculateNext measures the window and weekdays
        // against it rather than against lastRun alone.
        Interval.injectedTime = now;
        return Interval.parse(interval).calculateNext(lastRun);
    }

    @Test
    public void nextRunKeepsTheSpacingTheDailyWindowAndTheWeekdays() {
        String workdaysHourly = "0,1,1,1,1,1,0,8,0,18,0,3600000,0";
        // Last run at 10:00 on Wednesday, now 10:10: the next run is one period after the last, at
        // 11:00.
        assertEquals(june(12, 11, 0), next(workdaysHourly, june(12, 10, 10), june(12, 10, 0)));
        // The last run was on Monday at 09:00, so the run is overdue and the result is "now"
        // itself, 10:10.
        assertEquals(june(12, 10, 10), next(workdaysHourly, june(12, 10, 10), june(10, 9, 0)));
        // At 06:00 the window has not opened yet, so the next run is Wednesday 08:00 rather than
        // last run plus one hour.
        assertEquals(june(12, 8, 0), next(workdaysHourly, june(12, 6, 0), june(11, 17, 0)));
        // At 19:00 the window has closed, so the run moves to the next day's start: Thursday
        // 08:00.
        assertEquals(june(13, 8, 0), next(workdaysHourly, june(12, 19, 0), june(12, 17, 30)));
        // Friday 19:00 skips Saturday and Sunday, whose flags are 0, and lands on Monday the 17th
        // at 08:00.
        assertEquals(june(17, 8, 0), next(workdaysHourly, june(14, 19, 0), june(14, 17, 30)));
        // Without a period it runs once a day.
        assertEquals(june(13, 8, 0), next("0,1,1,1,1,1,0,8,0,18,0,0,0", june(12, 10, 10), june(12, 9, 0)));
        // With no weekday flag set there is no next run, and calculateNext returns 0.
        assertEquals(0, next("0,0,0,0,0,0,0,8,0,18,0,3600000,0", june(12, 10, 10), 0));
        // Clears the injected clock, because the checks below measure the last sync against
        // System.currentTimeMillis.
        Interval.injectedTime = 0;

        // A run not started by the user is skipped while the next run is more than a quarter of
        // the period away.
        Schedule schedule = new Schedule();
        // Hourly on every day from 00:00 to 23:59. The one-hour period makes the quarter 15
        // minutes.
        schedule.setInterval(Interval.parse("1,1,1,1,1,1,1,0,0,23,59,3600000,0"));
        schedule.setLastSync(System.currentTimeMillis() - 5 * 60_000L);
        // Synced 5 minutes ago, so the next run is 55 minutes away, which is more than 15, and the
        // run is skipped.
        assertTrue(schedule.isNowTooFrequent());
        schedule.setLastSync(System.currentTimeMillis() - 50 * 60_000L);
        // Synced 50 minutes ago, so the next run is 10 minutes away, which is within the quarter,
        // and the run may go.
        assertFalse(schedule.isNowTooFrequent());
    }

    @Test
    public void backoffWaitsTheSquareOfTheCountInMinutes() throws Exception {
        Schedule schedule = saveSchedule(Schedule.TYPE.IMPORT, addCalendar("Work"), null, true);
        long before = System.currentTimeMillis();
        // A backoff count of 3 gives 3² = 9 minutes. The request is queued work that only reaches
        // the scheduler when it is flushed on the next line.
        JobService.requestBackoff("test", context, JobService.createWhoFromSchedule(schedule).setBackOffCount(3));
        SystemJobs.runQueuedWork();

        // The pending job's id is the schedule id cast to int.
        JobInfo job = SystemJobs.scheduler().getPendingJob((int) schedule.getId());
        long latency = job.getMinLatencyMillis();
        // The latency counts from when the job was planned, so it may be slightly under 9 minutes.
        // The lower bound allows the time elapsed since before plus one second.
        assertTrue("latency " + latency, latency <= 9 * 60_000L && latency > 9 * 60_000L - (System.currentTimeMillis() - before) - 1000);
        // The count travels in the job's extras, so the next backoff can build on it.
        assertEquals(3, job.getExtras().getInt("jobserviceBackoffCount"));
    }

    @Test
    public void networkCheckFollowsTheActiveConnectionAndThePinnedNetworks() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network at all.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no connection, ALL fails, but NONE passes, because a schedule without a network
        // condition needs none.
        assertEquals(NetworkUtils.STATUS.NO_CONNECTION, NetworkUtils.checkStatus(context, NETWORK_TYPE.ALL, null));
        assertEquals(NetworkUtils.STATUS.OK, NetworkUtils.checkStatus(context, NETWORK_TYPE.NONE, null));

        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        // A roaming mobile link satisfies ALL but neither NOT_ROAMING nor WLAN.
        mobile.setRoaming(true);
        shadowOf(connectivity).setActiveNetworkInfo(mobile);
        assertEquals(NetworkUtils.STATUS.OK, NetworkUtils.checkStatus(context, NETWORK_TYPE.ALL, null));
        assertEquals(NetworkUtils.STATUS.INAPROPRIATE_CONNECTION, NetworkUtils.checkStatus(context, NETWORK_TYPE.NOT_ROAMING, null));
        assertEquals(NetworkUtils.STATUS.INAPROPRIATE_CONNECTION, NetworkUtils.checkStatus(context, NETWORK_TYPE.WLAN, null));

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("Home");
        shadowOf(wifi).setBSSID("00:11:22:33:44:55");
        // The supplicant state is set to COMPLETED so the shadowed WifiInfo reads as a finished
        // association.
        shadowOf(wifi).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // getCurrentWlan takes the name from the WifiManager's connection info set above.
        assertEquals("Home", NetworkUtils.getCurrentWlan(context, true).getName());
        assertEquals(NetworkUtils.STATUS.OK, NetworkUtils.checkStatus(context, NETWORK_TYPE.NOT_ROAMING, null));
        // An empty pinned list accepts any WLAN.
        assertEquals(NetworkUtils.STATUS.OK, NetworkUtils.checkStatus(context, NETWORK_TYPE.WLAN, Collections.emptyList()));
        // A non-empty list rejects a WLAN that is not in it.
        assertEquals(NetworkUtils.STATUS.INAPROPRIATE_CONNECTION, NetworkUtils.checkStatus(context, NETWORK_TYPE.WLAN,
                Collections.singletonList(new WlanItem("Office", "66:77:88:99:aa:bb"))));
        // Any matching entry in the list is enough.
        assertEquals(NetworkUtils.STATUS.OK, NetworkUtils.checkStatus(context, NETWORK_TYPE.WLAN,
                Arrays.asList(new WlanItem("Office", "66:77:88:99:aa:bb"), new WlanItem("Home", "00:11:22:33:44:55"))));
        // An item with the same name but another BSSID still passes when it is built with true as
        // its third argument.
        assertEquals(NetworkUtils.STATUS.OK, NetworkUtils.checkStatus(context, NETWORK_TYPE.WLAN,
                Collections.singletonList(new WlanItem("Home", "ff:ff:ff:ff:ff:ff", true))));
    }

    /** ScheduleRunner's job for a run's outcome (it is reached after the licence check). */
    private Job jobFor(Exception exception, Schedule schedule, CountingProcessListener counter) throws Exception {
        // getDeclaredMethod finds the method whatever its access. setAccessible lets the test call
        // it, and the null target on invoke means it must be static.
        Method method = Class.forName("tk.beldavio.ical.services.ScheduleRunner").getDeclaredMethod("createFailureResult",
                Exception.class, Context.class, Schedule.class, CountingProcessListener.class);
        method.setAccessible(true);
        // A null result means the run produced no Job to record.
        return (Job) method.invoke(null, exception, context, schedule, counter);
    }

    /** What ScheduleRunner.runImport does behind the licence check, with the stored schedule. */
    private Exception importBehindTheCheck(Schedule schedule, CountingProcessListener counter) {
        // The exception is returned rather than thrown, so the test can hand it to jobFor just as
        // the runner would.
        try {
            new InsertProcessor(context, BaseProvider.forResolver(context), counter).importFromAdapter(schedule.getCalendar(),
                    schedule.getAdapter(), schedule.getReminders(), schedule.getImportConfiguration());
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    @Test
    public void runBehindTheLicenceCheckImportsTheStoredSourceAndIgnoresAMissingOneWhenAsked() throws Exception {
        long work = addCalendar("Work");
        File file = storedFile("/schedule/two.ics", "team.ics");
        long id = saveSchedule(Schedule.TYPE.IMPORT, work, Uri.fromFile(file), true).getId();
        Schedule schedule = Database.getInstance(context).getSchedule(id);
        // getSchedule returns the schedule without its calendar object. This attaches the loaded
        // calendars so getCalendar() is set for the import.
        Schedule.attachCalendars(Collections.singletonList(schedule), CalendarTools.loadAllCalendars(context));

        CountingProcessListener counter = new CountingProcessListener();
        // A null result means the import raised nothing.
        assertNull(importBehindTheCheck(schedule, counter));
        // With no exception, the outcome is read from the counter: SUCCESS with 2 events, the two
        // in two.ics.
        Job job = jobFor(null, schedule, counter);
        assertEquals(Job.STATUS.SUCCESS, job.getStatus());
        assertEquals(2, job.getSuccess());
        // titles() orders by start, so this also checks the events' start times.
        assertEquals(Arrays.asList("Standup", "Review"), titles(work));

        // A source that is gone fails the run, unless the schedule ignores missing sources.
        assertTrue(file.delete());
        Exception missing = importBehindTheCheck(schedule, new CountingProcessListener());
        // A deleted local file surfaces as FileNotFoundException from the document adapter.
        assertTrue(String.valueOf(missing), missing instanceof FileNotFoundException);
        assertEquals(Job.STATUS.FAILED, jobFor(missing, schedule, new CountingProcessListener()).getStatus());
        schedule.setIgnore404Enabled(true);
        // With ignore-404 set, the same exception yields no Job at all.
        assertNull(jobFor(missing, schedule, new CountingProcessListener()));
    }

    /** The refused licence fails every background run; it is notified as the schedule asks. */
    @Test
    public void failedRunIsNotifiedOnlyWhenTheScheduleAsksForErrors() throws Exception {
        // Error notifications are off at first: the last argument to saveSchedule is false.
        Schedule schedule = saveSchedule(Schedule.TYPE.EXPORT, addCalendar("Work"), null, false);
        Database database = Database.getInstance(context);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Runs the schedule in the background through the work queue, tagged with the schedule id.
        RunningMuini.enqueueSchedule(context, schedule.getId(), 0, true);
        assertTrue(SystemJobs.runUntilDone(Long.toString(schedule.getId()), 30_000));
        // The run fails, as every background run does here, yet nothing is notified.
        assertEquals(Job.STATUS.FAILED, database.getLastJob(schedule.getId()).getStatus());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        schedule.setErrorNotificationsEnabled(true);
        // enqueueSchedule is given only the id, so the new setting must be stored before the next
        // run can see it.
        database.updateScheduleGenericConfiguration(schedule.getId(), schedule.getGenericConfiguration());
        Host.runFor(500);
        RunningMuini.enqueueSchedule(context, schedule.getId(), 0, true);
        // Waits until the second run's Job row exists, so the following wait is not met by the
        // first run's finished work.
        assertTrue(Host.runUntil(() -> database.getJobs(schedule.getId()).size() == 2, 30_000));
        assertTrue(SystemJobs.runUntilDone(Long.toString(schedule.getId()), 30_000));
        // The same failure, now with error notifications on, posts exactly one notification.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }
}
