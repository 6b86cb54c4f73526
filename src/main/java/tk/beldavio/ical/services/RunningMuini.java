/*
 * Runs one stored schedule (import, export or transfer) as a WorkManager job and reports the
 * outcome. enqueueSchedule clears queued work tagged with the schedule id and enqueues a one-time
 * request carrying the id, a backoff count and a fromUser flag. doWork loads the database into a
 * field and calls executeSchedule, which loads the schedule, checks its interval and network, runs
 * it through ScheduleRunner with a progress listener, and in its finally block chooses between
 * removal, connectivity retry, backoff, or saving the result and retriggering. The notified field
 * is shared by executeSchedule and saveJobResult so that the schedule's notification is cancelled
 * at the end only when no error or result notification was posted.
 */
package tk.beldavio.ical.services;

import app.schedule.ScheduleDetailFragment;
import app.schedule.ExportOptionsFragment;
import app.schedule.ImportSettingsFragment;
import app.schedule.TransferSettingsFragment;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.notifications.NotificationHelper;
import app.notifications.NotificationIds;

import reminder.ReminderScheduler;

import notificationgroups.NotificationGroupSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import app.model.result.JobResult;

import app.signal.SignalBroadcaster;

import app.support.CalendarTools;
import app.support.ErrorNotifications;
import app.support.HtmlUtils;
import app.support.PendingIntentFlags;

import app.resources.ResourceIds;

import app.io.IoUtils;

import navigation.FragmentStackBuilder;

import tk.beldavio.android.utils.logging.AndroidLogger;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.exceptions.EncryptionMasterPasswordException;
import tk.beldavio.ical.exceptions.ExceptionToString;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.models.printers.SuccessPrinter;
import tk.beldavio.ical.notifications.groups.impl.Export;
import tk.beldavio.ical.notifications.groups.impl.Import;
import tk.beldavio.ical.notifications.groups.impl.Transfer;
import tk.beldavio.ical.processor.BroadcastingProcessListener;
import tk.beldavio.ical.processor.BroadcastingProcessListenerWrapper;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.NotificationProcessListener;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.services.jobservice.Who;
import tk.beldavio.ical.tools.network.NetworkUtils;
import tk.beldavio.ical.views.network.NetworkTypeWidget;

/**
 * WorkManager creates one instance per run, so the fields below hold the state of a single
 * execution.
 */
public class RunningMuini extends Worker {
    public RunningMuini(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    private static final Logger logger = LoggerFactory.getLogger("tk.beldavio.ical.services.RunningMuini");
    /**
     * Assigned in doWork before executeSchedule runs; every database call below depends on that
     * order.
     */
    private Database database;
    /**
     * Set to true once an error or result notification has been posted; the last finally block
     * reads it to decide whether to cancel the schedule's notification.
     */
    private boolean notified;

    private Context getContext() {
        return getApplicationContext();
    }

    /**
     * Executes the schedule given by the input data.
     *
     * @param inputData data holding the schedule id and whether the user started it
     */
    private void executeSchedule(Data inputData) {
        // Reset at the start of each run so that a value left from an earlier call cannot suppress
        // the cancel at the end.
        notified = false;
        // Falls back to 0 when the key is absent, for example for a request that was not built by
        // enqueueSchedule.
        long scheduleId = inputData.getLong("schedule", 0);
        boolean fromUser = inputData.getBoolean("fromUser", false);
        SignalBroadcaster broadcaster = SignalBroadcaster.forLongId(getContext(), scheduleId);
        // Starts as OK so that the early returns before the network wait do not lead into the
        // connectivity-retry branch. For example, an interval skip leaves jobResult null and
        // netStatus OK, so the finally block only retriggers and finishes without a result.
        NetworkUtils.STATUS netStatus = NetworkUtils.STATUS.OK;
        // Gives saveJobResult a non-null listener even if the notifying or broadcasting listener
        // below is never created.
        CountingProcessListener processListener = new CountingProcessListener();
        JobResult jobResult = null;
        Schedule schedule = null;
        ReminderScheduler reminderScheduler = null;

        try {
            logger.info("Executing schedule with id: {}, fromUser: {}", scheduleId, fromUser);
            try {
                schedule = database.getSchedule(scheduleId);
            } catch (EncryptionMasterPasswordException exc) {
                // The schedule is loaded a second time with false so that the finally block and
                // the error notification still have a schedule object; a failure here is ignored.
                try {
                    schedule = database.getSchedule(scheduleId, false);
                } catch (Exception ignored) {
                    // the original exception is rethrown below
                }
                // The outer catch logs this and shows an error notification for it.
                throw exc;
            }

            // Returning inside the try still runs the finally block, which takes the removal
            // branch and reports a nonexistent schedule.
            if (schedule == null) {
                logger.error("There was no valid schedule inside...");
                return;
            }

            // It has to be started from the user, or the interval has to apply
            broadcaster.markStarted();
            // A run started by the user bypasses both the interval check and the frequency check.
            if (!fromUser && (!schedule.getInterval().applies() || schedule.isNowTooFrequent())) {
                logger.warn("Plan not running because not started from user and interval is not applying, or called too frequent");
                return;
            }

            // Created only after the checks above; the finally block calls finish only when this
            // is non-null.
            reminderScheduler = new ReminderScheduler(getContext());
            reminderScheduler.start();

            netStatus = NetworkUtils.waitForStatus(getContext(), schedule.getNetworkType(), schedule.getNetworkPinning(), 3, 500);

            // Returning here leaves netStatus not OK, so the finally block asks for a connectivity
            // retry. Any other non-OK status lets the run continue here, but the finally block
            // still takes the connectivity-retry branch and the result is not saved.
            if (netStatus == NetworkUtils.STATUS.INAPROPRIATE_CONNECTION) {
                // Notify we couldnt exeute because of wrong connectiontype
                return;
            }

            // Attaches the calendars loaded from the device to the schedule before it runs.
            Schedule.attachCalendars(Collections.singletonList(schedule),
                    CalendarTools.loadAllCalendars(getContext()));

            // Any type other than IMPORT and EXPORT is treated as a transfer, both here and in the
            // runner choice below.
            NotificationGroupSource groupSource;
            if (schedule.getType() == Schedule.TYPE.IMPORT) {
                groupSource = new Import();
            } else if (schedule.getType() == Schedule.TYPE.EXPORT) {
                groupSource = new Export();
            } else {
                groupSource = new Transfer();
            }
            // Without notifications only progress broadcasts are sent. Otherwise the broadcaster
            // is paired with a NotificationProcessListener that uses the schedule's notification
            // id and the same fragment stack as the result notification.
            processListener = !NotificationIds.shouldNotify(schedule) ?
                    new BroadcastingProcessListener(broadcaster) :
                    new BroadcastingProcessListenerWrapper<>(broadcaster, new NotificationProcessListener(getContext(),
                            NotificationIds.forSchedule(schedule), buildJobConfig(schedule), groupSource));

            // If the runner throws, jobResult stays null and the finally block treats the run as
            // finished without a result.
            if (schedule.getType() == Schedule.TYPE.IMPORT) {
                jobResult = ScheduleRunner.runImport(getContext(), schedule, processListener);
            } else if (schedule.getType() == Schedule.TYPE.EXPORT) {
                jobResult = ScheduleRunner.runExport(getContext(), schedule, processListener);
            } else {
                jobResult = ScheduleRunner.runTransfer(getContext(), schedule, processListener);
            }
        } catch (Exception exc) {
            // schedule may still be null here, for example when loading it failed.
            logger.error("Schedule failed. A fatal error occured.", exc);
            if (ErrorNotifications.showErrorNotification(getContext(), schedule, exc)) {
                notified = true;
            }
        } finally {
            if (reminderScheduler != null) {
                reminderScheduler.finish();
            }

            // Only ENQUEUED and BLOCKED work with this schedule's tag is cancelled, so this
            // running worker is left alone.
            cancelWork(scheduleId);

            try {
                if (schedule == null) {
                    // Only the schedule id is known here, so every other field of Who is empty.
                    JobService.requestRemoval("planned", getContext(), new Who(null, scheduleId,
                            null, 0, null, 0, null, null));
                    broadcaster.failNonExistent();
                } else if (netStatus != NetworkUtils.STATUS.OK) {
                    // Request Retry
                    JobService.requestConnectivityRetry("planned", getContext(), JobService.createWhoFromSchedule(schedule));
                    broadcaster.failWrongNetwork();
                } else {
                    // Example: a stored count of 2 gives 3, which is below 4, so a connection
                    // error is retried. A stored count of 3 gives 4, which is retried only if the
                    // network changed.
                    int currentBackOffCount = inputData.getInt("jobserviceBackoffCount", 0);
                    int nextBackoffCount = currentBackOffCount + 1;
                    boolean networkChanged;
                    try {
                        // netStatus is OK in this branch, so this compares the current status with
                        // OK; a failed check counts as no change.
                        networkChanged = NetworkUtils.checkStatus(getContext(), schedule.getNetworkType(), schedule.getNetworkPinning()) != netStatus;
                    } catch (Exception exc) {
                        networkChanged = false;
                    }
                    // A retry needs a network type other than NONE, a connection exception in the
                    // result, and either backoff budget left or a changed network. Every other
                    // case falls through to saving and retriggering.
                    if (schedule.getNetworkType() != NetworkTypeWidget.NETWORK_TYPE.NONE // never retrigger, if type is none
                            && jobResult != null && jobResult.error != null && ExceptionToString.isConnectionException(jobResult.error, true)
                            && (nextBackoffCount < 4 || networkChanged)) {
                        // There is a retry of one errored import
                        if (networkChanged) {
                            JobService.requestConnectivityRetry("planned", getContext(), JobService.createWhoFromSchedule(schedule).setBackOffCount(nextBackoffCount));
                            broadcaster.failWrongNetwork();
                        } else {
                            JobService.requestBackoff("planned", getContext(), JobService.createWhoFromSchedule(schedule).setBackOffCount(nextBackoffCount));
                            broadcaster.failBackoff();
                        }
                    } else {
                        // lastSync is set to now before it is saved; a failed database update is
                        // only logged and does not stop the retrigger.
                        if (jobResult != null) {
                            saveJobResult(jobResult, schedule, processListener, schedule.getType() == Schedule.TYPE.EXPORT);
                            schedule.setLastSync(System.currentTimeMillis());
                            try {
                                database.updateScheduleLastSync(scheduleId, schedule.getLastSync());
                            } catch (Exception exc) {
                                logger.error("Schedule could not be updated after planned operation.", exc);
                            }
                        }
                        // The next run is requested whether or not a result exists, using the
                        // schedule's nextSync.
                        JobService.requestRetrigger("planned", getContext(), JobService.createWhoFromSchedule(schedule).setNextSync(schedule.getNextSync()));
                        if (jobResult != null) {
                            broadcaster.sendJobResult(jobResult.job);
                        } else {
                            broadcaster.finishWithoutResult();
                        }
                    }
                }
            } finally {
                // This inner finally runs even if one of the JobService calls above throws, so the
                // log writer and broadcaster are always closed.
                AndroidLogger.closeWriter();
                IoUtils.closeQuietly(broadcaster);
                // If nothing was posted, the ongoing notification for this schedule is removed so
                // it does not stay visible.
                if (!notified) {
                    NotificationHelper.cancel(getApplicationContext(), NotificationIds.forSchedule(schedule));
                }
            }
        }
    }

    /**
     * Returns false when the schedule's notification settings suppress the status. Otherwise it
     * returns the result of posting. Success needs all notifications enabled, while errors and
     * failures need either error or all notifications enabled.
     */
    private boolean showResultNotification(Job job, Schedule schedule, boolean running) {
        String type = Import.successType;
        // A status other than the three below keeps this 0 and the import success type, which
        // gives an empty message.
        int msgId = 0;
        if (job.getStatus() == Job.STATUS.SUCCESS) {
            if (!schedule.areAllNotificationsEnabled()) {
                return false;
            }

            switch (schedule.getType()) {
                case IMPORT:
                    type = Import.successType;
                    msgId = ResourceIds.planned_import_success;
                    break;
                case EXPORT:
                    type = Export.successType;
                    msgId = ResourceIds.planned_export_success;
                    break;
                // default shares the TRANSFER case, so any other type uses the transfer group and
                // strings.
                default:
                case TRANSFER:
                    type = Transfer.successType;
                    msgId = ResourceIds.planned_transfer_success;
                    break;
            }
        } else if (job.getStatus() == Job.STATUS.SOME_ERRORS) {
            if (!schedule.areErrorNotificationsEnabled() && !schedule.areAllNotificationsEnabled()) {
                return false;
            }
            switch (schedule.getType()) {
                case IMPORT:
                    type = Import.failedType;
                    msgId = ResourceIds.planned_import_errors;
                    break;
                case EXPORT:
                    type = Export.failedType;
                    msgId = ResourceIds.planned_export_errors;
                    break;
                default:
                case TRANSFER:
                    type = Transfer.failedType;
                    msgId = ResourceIds.planned_transfer_errors;
                    break;
            }
        } else if (job.getStatus() == Job.STATUS.FAILED) {
            if (!schedule.areErrorNotificationsEnabled() && !schedule.areAllNotificationsEnabled()) {
                return false;
            }
            switch (schedule.getType()) {
                case IMPORT:
                    type = Import.failedType;
                    msgId = ResourceIds.planned_import_failed;
                    break;
                case EXPORT:
                    type = Export.failedType;
                    msgId = ResourceIds.planned_export_failed;
                    break;
                default:
                case TRANSFER:
                    type = Transfer.failedType;
                    msgId = ResourceIds.planned_transfer_failed;
                    break;
            }
        }

        Intent backIntent = new Intent(getContext(), StartActivity.class);
        backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // The timestamp makes each action distinct, so Android does not match this intent to an
        // earlier PendingIntent with request code 0 and reuse that PendingIntent's extras.
        backIntent.setAction("Running muini" + System.currentTimeMillis());
        buildJobConfig(schedule).writeToIntent(backIntent);

        PendingIntent pendingBackIntent = PendingIntent.getActivity(getContext(), 0,
                backIntent, PendingIntentFlags.getFlags());

        // A message id of 0 becomes an empty text instead of a resource lookup.
        String message = msgId != 0 ? getContext().getString(msgId) : "";
        String calendarName = getContext().getString(ResourceIds.no_calendar);
        if (schedule.getCalendar() != null) {
            calendarName = schedule.getCalendar().getDisplayName();
            if (schedule.getType() == Schedule.TYPE.TRANSFER && schedule.getDestinationCalendar() != null) {
                // The title is passed through HtmlUtils.fromHtml, so the entity shows as an arrow
                // between the source and destination names.
                calendarName += "&rarr;" + schedule.getDestinationCalendar().getDisplayName();
            }
        }

        // The notification is not ongoing, so the user can dismiss it; a later run replaces it
        // under the same schedule id.
        Notification notification = NotificationHelper.createBuilder(getContext(), type, HtmlUtils.fromHtml(getContext().getString(ResourceIds.planned_notification_title, calendarName)), message)
                .setContentIntent(pendingBackIntent)
                .setOngoing(false)
                .build();

        // The notification is posted under the schedule's own id, the same id the cleanup in
        // executeSchedule cancels.
        return NotificationHelper.post(getContext(), NotificationIds.forSchedule(schedule), notification);
    }

    /**
     * Does nothing when the result has no job. Save failures are only logged, and the
     * notifications are still attempted afterwards.
     */
    private JobResult saveJobResult(JobResult jobResult, Schedule schedule, CountingProcessListener processListener, boolean isExport) {
        if (jobResult != null && jobResult.job != null) {
            Job job = jobResult.job;

            try {
                database.saveJob(job);

                if (schedule.isSaveResultOverViewEnabled()) {
                    processListener.persistQuietly(getApplicationContext(), jobResult.job);
                }

            } catch (Exception exc) {
                logger.error("Job could not be saved.", exc);
            }

            // An error notification takes precedence; the result notification is tried only when
            // no error notification was shown, so at most one is posted.
            if (ErrorNotifications.showErrorNotification(getContext(), schedule, jobResult.error)) {
                notified = true;
            } else {
                // Error is shown as notificaiton result
                // only show one notification!
                if (showResultNotification(jobResult.job, schedule, isExport)) {
                    notified = true;
                }
            }
        }

        return jobResult;
    }

    /**
     * Builds the screens opened from a notification: the settings screen for the schedule's type,
     * then its detail screen. Without a schedule, only the support flag is set.
     */
    private FragmentStackBuilder buildJobConfig(Schedule schedule) {
        FragmentStackBuilder fragmentStack = new FragmentStackBuilder();

        if (schedule != null) {
            if (schedule.getType() == Schedule.TYPE.EXPORT) {
                fragmentStack.addFragment(ExportOptionsFragment.class);
            } else if (schedule.getType() == Schedule.TYPE.IMPORT) {
                fragmentStack.addFragment(ImportSettingsFragment.class);
            } else if (schedule.getType() == Schedule.TYPE.TRANSFER) {
                fragmentStack.addFragment(TransferSettingsFragment.class);
            }
            fragmentStack.addFragmentWithArgs(ScheduleDetailFragment.class,
                    ScheduleDetailFragment.argsWithScheduleId(null, schedule.getId(), schedule.getType()));
        } else {
            fragmentStack.setShowSupport(true);
        }

        return fragmentStack;
    }

    /**
     * Cancels all enqueued or blocked work of the given list.
     *
     * @param workInfos   work to check
     * @param workManager manager used for canceling
     */
    private static void cancelActiveWork(List<WorkInfo> workInfos, WorkManager workManager) {
        for (WorkInfo workInfo : workInfos) {
            switch (workInfo.getState()) {
                case BLOCKED:
                case ENQUEUED: {
                    try {
                        Operation result = workManager.cancelWorkById(workInfo.getId());
                        logger.info("Operation canceled [{}]/[{}] -> [{}]", new Object[]{workInfo.getId(), workInfo.getState(), result.getResult().get()});
                    } catch (Exception exc) {
                        // do nothing
                    }
                }
            }
        }
    }

    /**
     * Blocks until the tag query completes; any failure is logged and does not affect the rest of
     * the cleanup.
     */
    private void cancelWork(long scheduleId) {
        WorkManager workManager = WorkManager.getInstance(getContext());
        try {
            List<WorkInfo> workInfos = workManager.getWorkInfosByTag(Long.toString(scheduleId)).get();
            cancelActiveWork(workInfos, workManager);
        } catch (Exception e) {
            logger.error("Clearing work failed", e);
        }
    }

    /**
     * Returns success whenever executeSchedule returns; retries are requested through JobService
     * instead of WorkManager's own retry.
     */
    @Override
    public Result doWork() {
        database = Database.getInstance(getContext());
        executeSchedule(getInputData());
        return Result.success();
    }

    /**
     * Cancels queued work for the schedule, then queries again and enqueues only if nothing is
     * still ENQUEUED, BLOCKED or RUNNING. Cancelled entries no longer match, so the second query
     * mostly finds a running worker. If either query fails, the error is logged and the request is
     * still enqueued.
     */
    public static void enqueueSchedule(Context context, long scheduleId, int jobserviceBackoffCount, boolean fromUser) {
        WorkManager workManager = WorkManager.getInstance(context);
        Future<List<WorkInfo>> cancelFuture = workManager.getWorkInfosByTag(Long.toString(scheduleId));
        try {
            List<WorkInfo> workInfos = cancelFuture.get();
            cancelActiveWork(workInfos, workManager);

            // Skip if work for this schedule is still pending or running
            workInfos = workManager.getWorkInfosByTag(Long.toString(scheduleId)).get();
            for (WorkInfo info : workInfos) {
                switch (info.getState()) {
                    case ENQUEUED:
                    case BLOCKED:
                    case RUNNING: {
                        logger.info("Work for schedule id: [{}] already [{}], skipping", scheduleId, info.getState());
                        return;
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Clearing work failed", e);
        }
        logger.info("Enqueqing work for schedule id: [{}]", scheduleId);
        Data data = new Data.Builder()
                .putLong("schedule", scheduleId)
                .putInt("jobserviceBackoffCount", jobserviceBackoffCount)
                .putBoolean("fromUser", fromUser)
                .build();

        WorkRequest.Builder workBuilder = new OneTimeWorkRequest.Builder(RunningMuini.class);
        // The tag is the schedule id as text, which is how cancelWork and the queries above find
        // this request.
        workBuilder.addTag(Long.toString(scheduleId));
        workBuilder.setInputData(data);

        workManager.enqueue(workBuilder.build());
    }

    /**
     * Builds a Job from the listener's start time and counts, finishing it at the current time.
     * The exception is optional. Counts and report are set only when the listener has a success
     * object, and a report formatting failure leaves the report unset.
     */
    public static Job createJob(Context context, CountingProcessListener processListener, Schedule schedule, Exception exception) {
        Job job = new Job();
        job.setStartedAt(processListener.getStartTime());

        if (exception != null) {
            job.setException(context, exception);
        }

        job.setScheduleId(schedule.getId());
        job.setFinishedAt(System.currentTimeMillis());

        if (processListener.getSuccess() != null) {
            job.setFailed(processListener.getSuccess().getFailedCount());
            job.setSuccess(processListener.getSuccess().getSuccessCount());
            try {
                job.setReport(SuccessPrinter.getFormattedPlainSuccess(processListener.getSuccess(),
                        context));
            } catch (Exception exc) {
                logger.error("Success could not be formated.");
            }
        }

        return job;
    }
}
