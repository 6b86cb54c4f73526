/*
 * Runs an Android account sync for CalDAV calendars. onPerformSync checks the sync interval and
 * the network, builds a SyncSession and a sync handler, then pairs the account's stored calendars
 * with those fetched from the server and passes each pair to syncCalendar, which records one Job
 * per calendar. Per-run state (error collector, session, handler, settings, SyncResult) lives in
 * fields, so every helper depends on onPerformSync having set them earlier in the same run. After
 * the calendar loop, evaluateIoRetry chooses between a connectivity retry, a backoff, an error
 * report or a normal result. scheduleNextSync writes the chosen delay into the SyncResult.
 */
package tk.beldavio.ical.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.ui2.AppConstants;
import app.sync.handler.BaseSyncHandler;
import app.sync.handler.RepeatingSyncHandler;
import app.sync.handler.SinglePassSyncHandler;
import app.io.IoUtils;
import app.notifications.NotificationHelper;
import app.notifications.NotificationIds;
import app.provider.proxy.AccountProvider;
import app.provider.proxy.BaseProvider;
import app.resources.ResourceIds;
import app.caldav.CalDavClient;
import app.signal.SignalBroadcaster;
import app.support.ErrorNotifications;
import tk.beldavio.android.utils.logging.AndroidLogger;
import tk.beldavio.ical.FileContentProvider;
import tk.beldavio.ical.TestActivity;
import tk.beldavio.ical.exceptions.CalendarDeletedOnServerSideException;
import tk.beldavio.ical.exceptions.CoarseLocationException;
import tk.beldavio.ical.exceptions.ExceptionToString;
import tk.beldavio.ical.exceptions.SerializableException;
import tk.beldavio.ical.licensing.LicenseController;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.SyncAccountSettings;
import tk.beldavio.ical.model.caldav.CalDavCalendarWrapper;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.printers.SuccessPrinter;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.StatusObject;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.tools.Success;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.ical.tools.interprocessexclusion.LockHelper;
import tk.beldavio.ical.tools.interprocessexclusion.LockRefresher;
import tk.beldavio.ical.tools.network.NetworkUtils;

public class CalDavSyncAdapter extends AbstractThreadedSyncAdapter {

    /**
     * The logger is looked up by a fixed name string rather than by this class, so logging
     * configuration must target that name.
     */
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.sync.Syncer");

    private Database database;

    private Preferences preferences;

    /**
     * Replaced at the start of every run. It holds per-calendar exceptions and the overall
     * exception, which evaluateIoRetry, hasConnectionError and reportErrors read later.
     */
    private ErrorCollector errorCollector;

    /**
     * Set in each run only after the network and license checks. syncCalendar and createJob read
     * its import and export utils, so they must not run before it is assigned.
     */
    private SyncSession caldavSession;

    /**
     * Chosen per run from the account's base URI in onPerformSync.
     */
    private BaseSyncHandler eventProcessor;

    private AccountHelper accountHelper;

    /**
     * The framework's result object for the current run, filled by scheduleNextSync.
     */
    private SyncResult syncResult;

    private Account account;

    private SyncAccountSettings accountSettings;

    /**
     * Read before the session is built and reused when resolveCalendars rewrites the account's
     * calendars.
     */
    private String password;

    /**
     * Created at the top of each run, outside the try, and closed in the outer finally block.
     */
    private SignalBroadcaster syncStatus;

    /**
     * Folds per-calendar jobs into one summary. The start time comes from the first job, the
     * finish time from the last, and the success and failed counts are summed. Jobs are appended
     * in sync order, so the first and last jobs span the run. Example: jobs with 3 succeeded/1
     * failed and 2/0 give 5/1. Returns null for a null or empty list.
     */
    private Job mergeJobs(List<Job> jobs) {
        if (jobs == null || jobs.isEmpty())
            return null;

        Job tmp = new Job();
        tmp.setStartedAt(jobs.get(0).getStartedAt());
        tmp.setFinishedAt(jobs.get(jobs.size() - 1).getFinishedAt());
        for (Job job : jobs) {
            tmp.setSuccess(tmp.getSuccess() + job.getSuccess());
            tmp.setFailed(tmp.getFailed() + job.getFailed());
        }

        return tmp;
    }

    /**
     * Pairs each stored calendar info with its server wrapper. The output list is cleared first so
     * resolveCalendars can reuse it for a second match. Returns true if at least one info found a
     * wrapper; an empty info list gives false.
     */
    private boolean matchCalendars(final List<CalendarInfo> calendarInfos, final List<CalDavCalendarWrapper> wrappers, List<Pair<CalendarInfo,
            CalDavCalendarWrapper>> matchedCalendars) {
        matchedCalendars.clear();
        boolean found = false;
        for (CalendarInfo calendarInfo : calendarInfos) {
            CalDavCalendarWrapper wrapper = SyncSession.findCalendarWrapper(wrappers, calendarInfo);
            // Infos without a match stay in the list with a null wrapper; syncCalendar turns that
            // null into CalendarDeletedOnServerSideException.
            matchedCalendars.add(new Pair<CalendarInfo, CalDavCalendarWrapper>(calendarInfo, wrapper));
            if(wrapper != null)
                found = true;
        }

        return found;
    }

    /**
     * Computes the next sync time and stores it in the field syncResult. Without an AccountHelper
     * the next time is now plus two hours. Otherwise the account interval computes it from now
     * plus the offset p; every caller shown passes 0. It reads the accountSettings field rather
     * than a parameter.
     */
    private void scheduleNextSync(AccountHelper accountHelper, Account account, boolean exceptionOccurred, boolean pendingJobs, long p) {
        long nextSync;
        if (accountHelper == null) {
            // try in 2 hours again
            nextSync = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(2, TimeUnit.HOURS);
        } else {
            nextSync = accountSettings.getInterval().calculateNext(System.currentTimeMillis() + p);
        }

        // An IO retry with the network up only flags an IO exception and sets no delay. When the
        // network is down (pendingJobs), or on any non-exception path, the delay and stats are
        // written instead.
        if(exceptionOccurred && !pendingJobs) {
            syncResult.stats.numIoExceptions = 1;
        } else {
            // nextSync is absolute epoch milliseconds; integer division stores it in seconds, e.g.
            // 7_200_500 becomes 7_200.
            syncResult.delayUntil = nextSync / 1000l;
            syncResult.moreRecordsToGet = false;
            // The insert and update counts are fixed at 10 and do not reflect the events actually
            // synced.
            syncResult.stats.numInserts = 10;
            syncResult.stats.numUpdates = 10;
        }
    }

    /**
     * Builds and stores a Job for one schedule: the optional exception, success and failed counts
     * summed over import and export, the start time, a finish time of now, and a text report. Any
     * exception, including a null schedule, is logged and yields null instead of propagating.
     */
    private Job saveJob(final Schedule schedule, final Exception e, final long startedAt, Success importSuccess,
                        Success exportSuccess) {
        Job job = null;
        try {
            job = new Job();
            job.setScheduleId(schedule.getId());
            if (e != null) {
                job.setException(getContext(), e);
            }

            job.setSuccess(exportSuccess.getSuccessCount() + importSuccess.getSuccessCount());
            job.setFailed(exportSuccess.getFailedCount() + importSuccess.getFailedCount());
            job.setStartedAt(startedAt);
            job.setFinishedAt(System.currentTimeMillis());

            // The passed Success objects are modified here, after their counts were already copied
            // into the job above.
            exportSuccess.overallCount = -1;
            String noChangesText = getContext().getString(ResourceIds.no_changes);
            String formattedExport = SuccessPrinter.getFormattedPlainSuccess(exportSuccess, getContext());
            // If formatting gives empty text, the no-changes string is used; the import side below
            // does the same with the test inverted.
            formattedExport = TextUtils.isEmpty(formattedExport) ? noChangesText : formattedExport;
            importSuccess.overallCount = -1;
            String formattedImport = SuccessPrinter.getFormattedPlainSuccess(importSuccess, getContext());
            formattedImport = !TextUtils.isEmpty(formattedImport) ? formattedImport : noChangesText;

            // The report places the export text first and the import text second in the
            // sync_job_report resource.
            String format = getContext().getString(ResourceIds.sync_job_report, formattedExport, formattedImport);

            job.setReport(format);

            database.saveJob(job);
        } catch(Exception ex) {
            logger.error("Saving job failed.", ex);
            return null;
        }

        return job;
    }

    /**
     * Syncs one matched pair and returns its Job, or null if saving failed. It starts a status
     * chapter, loads the schedule, enables result collection for both directions, takes an
     * inter-process lock on the device calendar, runs the handler, then records a job. Any
     * exception is stored against this calendar, and a job carrying that exception is recorded.
     * The lock refresher is always cancelled afterwards.
     */
    private Job syncCalendar(CalendarInfo calendarInfo, CalDavCalendarWrapper calendar) {
        caldavSession.shutdown();

        long startedAt = System.currentTimeMillis();
        Job job = null;
        LockRefresher lockRefresher = null;
        AndroidCalendar device = null;
        Schedule schedule = null;

        try {
            syncStatus.startChapter(calendarInfo.getFullUri());

            schedule = CalDavClient.getSchedule(preferences, database, accountSettings.getUsername(), calendarInfo);

            // Result collection follows the schedule's overview flag, and the finally block only
            // merges listeners when the same flag is set.
            caldavSession.getExportUtils().setCollectResults(schedule.isSaveResultOverViewEnabled());
            caldavSession.getImportUtils().setCollectResults(schedule.isSaveResultOverViewEnabled());

            // A null wrapper means matchCalendars found no server calendar for this info. Throwing
            // sends it down the catch path, where it is recorded as a failed job.
            if (calendar == null) {
                throw new CalendarDeletedOnServerSideException();
            } else {
                device = CalDavClient.getAndroidCalendar(getContext(), account, calendarInfo);

                // The refresher is cancelled in finally whether the sync succeeds or throws.
                lockRefresher = LockHelper.acquireLockWithCallback("CALDAV", getContext(), device, syncStatus);

                syncStatus.failWithResId(ResourceIds.syncing_calendar);

                eventProcessor.sync(device, calendar, calendarInfo, schedule, errorCollector);

                job = createJob(schedule, null, startedAt);
            }

        } catch (Exception e) {
            errorCollector.setCollectorException(calendarInfo, e);
            logger.error("Syncing failed. ", e);
            // schedule is still null here if getSchedule threw. saveJob then returns null, and the
            // end of this method treats that as a failed chapter.
            job = createJob(schedule, e, startedAt);
        } finally {
            if (lockRefresher != null)
                lockRefresher.cancel();

            // Skipped under a TestActivity context and when no schedule was loaded.
            if (schedule != null && schedule.isSaveResultOverViewEnabled() && !isTesting()) {
                CountingProcessListener results = new CountingProcessListener();
                // Each listener is tagged with its direction before merging, so the combined
                // results keep export (TO_SERVER) apart from import (FROM_SERVER).
                caldavSession.getExportUtils().getActiveListener().updateDirection(StatusObject.DIRECTION.TO_SERVER);
                results.mergeFrom(caldavSession.getExportUtils().getActiveListener());
                caldavSession.getImportUtils().getActiveListener().updateDirection(StatusObject.DIRECTION.FROM_SERVER);
                results.mergeFrom(caldavSession.getImportUtils().getActiveListener());

                if (results.getEvents() != null && !results.getEvents().isEmpty()) {
                    // Persisted only when there are events; job may be null if saving it failed.
                    results.persistQuietly(getContext(), job);
                }
            }
        }

        // Must stay after the finally block, because the overview merge reads these active
        // listeners.
        caldavSession.getExportUtils().clearActiveListener();
        caldavSession.getImportUtils().clearActiveListener();

        // The chapter fails if no job was saved, any item failed, or an exception was recorded;
        // otherwise it is finished.
        if ((job == null || job.getFailed() > 0 || job.getExceptionString() != null)) {
            syncStatus.failChapter();
        } else {
            syncStatus.finishChapter();
        }

        return job;
    }

    /**
     * Fills the calendar context inside the error collector, serializes it and shows a failure notification.
     */
    private void reportErrors(Account account) {
        // Nothing is written or shown when running under a TestActivity context.
        if (isTesting()) {
            logger.debug("Skipping error collection due to testing…");
        } else {
            ObjectOutputStream fileStream = null;
            try {
                FileContentProvider.prepareDirectory(getContext());

                // A run with no failures cancels the account's notification, so a clean sync
                // clears an earlier error.
                if (!errorCollector.hasFailures()) {
                    NotificationHelper.cancel(getContext(), NotificationIds.forAccount(account));
                } else {
                    // The file name and the notification id both come from the account name's
                    // hash, so each account keeps reusing the same ones.
                    Pair<File, Uri> fileTest = FileContentProvider.createFile(getContext(), "" + account.name.hashCode());


                    fileStream = new ObjectOutputStream(new FileOutputStream(fileTest.first));
                    // The context is bound before writeObject so the serialized collector carries
                    // the calendar context.
                    errorCollector.bindContext(getContext());
                    fileStream.writeObject(errorCollector);
                    fileStream.flush();

                    // Two actions are built: one opens the report through the file Uri, the other
                    // asks to sync the account again.
                    Intent viewIntent = new Intent(getContext(), AppConstants.syncReportClass);
                    viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    viewIntent.putExtras(SyncerReportActivity.createDataBundle(account.name, fileTest.second));

                    Intent calendarIntent = new Intent(getContext(), AppConstants.syncReportClass);
                    calendarIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    calendarIntent.putExtras(SyncerReportActivity.createAccountSyncAgainBundle(account.name));

                    ErrorNotifications.showActionNotification(getContext(), account.name.hashCode(),
                            getContext().getString(ResourceIds.sync_error_title),
                            getContext().getString(ResourceIds.sync_error_text, account.name), viewIntent, calendarIntent);
                }
            } catch (Exception ex) {
                // If persisting fails, the same notification is still shown, but the view action
                // carries the exception itself instead of a file Uri.
                logger.error("Persisting error collector failed.", ex);
                Intent viewIntent = new Intent(getContext(), AppConstants.syncReportClass);
                viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                viewIntent.putExtras(SyncerReportActivity.createAccountErrorBundle(account.name,
                        new SerializableException(ex, getContext())));

                Intent calendarIntent = new Intent(getContext(), AppConstants.syncReportClass);
                calendarIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                calendarIntent.putExtras(SyncerReportActivity.createAccountSyncAgainBundle(account.name));

                ErrorNotifications.showActionNotification(getContext(), account.name.hashCode(),
                        getContext().getString(ResourceIds.sync_error_title),
                        getContext().getString(ResourceIds.sync_error_text, account.name), viewIntent, calendarIntent);

            } finally {
                // fileStream is still null when there were no failures or when opening the file
                // failed.
                IoUtils.closeQuietly(fileStream);
            }
        }
    }

    /**
     * Treats the run as a connection failure if the overall exception counts as a connection
     * exception, or if the collector has failures and reports a connection error among them.
     */
    private boolean hasConnectionError() {
        if (ExceptionToString.isConnectionException(errorCollector.getOverallException(), true)) {
            return true;
        } else {
            if (errorCollector.hasFailures()) {
                if (errorCollector.hasConnectionError()) {
                    logger.error("Found connection exception in event processing…");
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The delayed variant runs before any server access and waits through
     * NetworkUtils.waitForStatus; the immediate check runs after a failure.
     * CoarseLocationException is caught by onPerformSync's outer try for the first call and
     * ignored for the second.
     */
    private boolean isNetworkAvailable(boolean delayed) throws CoarseLocationException {
        if (delayed) {
            return NetworkUtils.waitForStatus(getContext(), accountSettings.getNetworkType(),
                    accountSettings.getNetworkPinning(), 3, 500) == NetworkUtils.STATUS.OK;
        } else {
            return NetworkUtils.checkStatus(getContext(), accountSettings.getNetworkType(),
                    accountSettings.getNetworkPinning()) == NetworkUtils.STATUS.OK;
        }
    }

    /**
     * Only when no job at all was recorded (for example, setup threw before the calendar loop)
     * does this store one job per stored calendar, carrying the overall exception and empty
     * Success counts. Errors for a single calendar are swallowed so the remaining calendars are
     * still saved.
     */
    private void saveFailedJobs(List<CalendarInfo> calendarInfos, List<Job> jobs, Exception overallException, long startedAt) {
        if (calendarInfos != null) {
            if (jobs == null || jobs.isEmpty()) {
                for (CalendarInfo calendarInfo : calendarInfos) {
                    try {
                        Schedule schedule = CalDavClient.getSchedule(preferences,
                                database, accountSettings.getUsername(),
                                calendarInfo);
                        Job job = saveJob(schedule,
                                overallException, startedAt,
                                new Success(), new Success());

                        if (schedule.isSaveResultOverViewEnabled()) {
                            CountingProcessListener results = new CountingProcessListener();
                            // An empty listener is persisted so the job still has a result
                            // overview entry.
                            results.persistQuietly(getContext(), job);
                        }
                    } catch (Exception e) {
                        // ignored
                    }
                }
            }
        }

    }

    /**
     * Returns (ioRetry, exception). With a connection error: 4 or more retries so far sets
     * exception; fewer retries inside the interval increments the counter and returns early;
     * outside the interval sets exception. Any overall exception also sets exception. Example:
     * with the counter at 4, the next connection failure shows an error and resets the counter to
     * 0.
     */
    private Pair<Boolean, Boolean> evaluateIoRetry(AccountHelper accountHelper, Account account) {
        boolean ioRetry = false;
        boolean exception = false;

        if (hasConnectionError()) {
            if (accountHelper.getIORetries(account) >= 4) {
                logger.error("Too many IO retries, will show error.");
                exception = true;
            } else if (accountSettings.getInterval().applies()) {
                logger.warn("IOException occured, will try to sync later.");
                ioRetry = true;
                accountHelper.increaseIORetries(account);

                // This early return skips the counter reset below. Its second value is never read,
                // because onPerformSync tests first before second.
                return new Pair<>(true, true);
            } else {
                exception = true;
                logger.error("Won't io retry because not in interval.");
            }
        }

        if (errorCollector.getOverallException() != null) {
            logger.error("An error occured during synchronisation.", errorCollector.getOverallException());
            exception = true;
        }

        // Reached on every path except the retry above, so any run that is not retried starts the
        // retry count from zero.
        accountHelper.resetIORetries(account);
        return new Pair<>(ioRetry, exception);
    }

    /**
     * If no stored calendar matches the server, the account is rewritten with calendars built from
     * the server wrappers, then reread and rematched. Otherwise attributes are refreshed, and the
     * infos are saved only if something changed. The reassignment of calendarInfos is local, so
     * the caller's list stays unchanged.
     */
    private List<Pair<CalendarInfo, CalDavCalendarWrapper>> resolveCalendars(
            List<CalendarInfo> calendarInfos, List<CalDavCalendarWrapper> calendarWrappers) {
        List<Pair<CalendarInfo, CalDavCalendarWrapper>> matchedCalendars = new LinkedList<>();

        // match if we find the calendar matching the supplied calendars
        if (!matchCalendars(calendarInfos, calendarWrappers, matchedCalendars)) {
            logger.warn("No matching calendar found, will synchronize with online calendars…");
            // update all calendars
            List<CalendarInfo> newCalendarInfos = CalendarInfo.fromCaldavWrapperList(calendarWrappers);
            accountHelper.updateAccount(account, accountSettings.getBaseUri(), accountSettings.getUsername(),
                    password, newCalendarInfos);

            // get the newly added calendars and rematch
            calendarInfos = accountHelper.getCalendarInfos(account);
            matchCalendars(calendarInfos, calendarWrappers, matchedCalendars);
        } else {
            if (accountHelper.updateAttributesOnDemand(matchedCalendars)) {
                accountHelper.updateCalendarInfos(account, calendarInfos);
            }
        }
        return matchedCalendars;
    }

    /**
     * Entry point for one sync run. Fields are set up first. Scheduled runs outside the interval
     * and runs on the wrong network return early. The session and handler are then built,
     * calendars matched and synced one by one, and errors gathered. Retry, scheduling, reporting
     * and status are all decided after the inner try, so they also run when setup threw.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
                              SyncResult syncResult) {
        syncStatus = SignalBroadcaster.forAccount(getContext(), account);

        try {
            preferences = PreferencesGen.getInstance(getContext());

            logger.info("---Sync start for account: {}, authority: {}, extras: {}---", account.name, authority, extras);
            List<CalendarInfo> calendarInfos = null;
            List<Job> jobs = new LinkedList<>();
            long startedAt = System.currentTimeMillis();
            // Any exception from here until the end of the calendar loop becomes the overall
            // exception in the catch below.
            try {
                errorCollector = new ErrorCollector();

                this.syncResult = syncResult;
                database = Database.getInstance(getContext());

                this.account = account;
                accountHelper = new AccountHelper(getContext());
                accountSettings = accountHelper.getSettings(account);

                // Runs not started by the user, with a day-based interval that does not apply now,
                // only reschedule and return; the outer finally still closes the broadcaster.
                // User-started runs skip this check.
                if (!extras.getBoolean("fromUser", false)) {
                    if (accountSettings.getInterval().hasDay()) {
                        if (!accountSettings.getInterval().applies()) {
                            scheduleNextSync(accountHelper, account, false, false, 0);
                            JobService.requestRetrigger("Syncer", getContext(),
                                    JobService.createWhoForAccount(getContext(), account));
                            logger.warn("Sync not running because not started from user and interval is not applying…");

                            return;
                        }
                    }
                }

                syncStatus.markStarted();

                this.password = accountHelper.getPassword(account);

                // On the wrong network the schedule is written with pendingJobs true, so
                // scheduleNextSync sets a delay instead of flagging an IO exception.
                if (!isNetworkAvailable(true)) {
                    updateSyncSchedule(accountHelper, account, false, true);
                    JobService.requestConnectivityRetry("Syncer", getContext(),
                            JobService.createWhoForAccount(getContext(), account));
                    logger.info("Sync not running because of wrong network…");
                    syncStatus.failWrongNetwork();

                    return;
                }

                // get all calendars that are previously marked
                calendarInfos = accountHelper.getCalendarInfos(account);

                // Setting the context class loader lets code on this sync thread that loads
                // classes through it find the app's classes.
                Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
                LicenseController.getInstance(getContext()).requireLicense(getContext());

                BaseProvider baseProvider;
                // Without a ContentProviderClient from the framework, access goes through the
                // content resolver instead.
                if (provider == null) {
                    baseProvider = BaseProvider.forResolver(getContext());
                } else {
                    baseProvider = BaseProvider.forClient(provider, getContext());
                }

                AccountProvider accountProvider = new AccountProvider(baseProvider, account);

                caldavSession = new SyncSession(getContext(), account, accountSettings, password);

                caldavSession.initUtils(syncStatus, getContext(), accountProvider);

              
                // Base URIs containing "dingtalk" get the repeating handler; every other server
                // gets the single-pass handler.
                if (accountSettings.getBaseUri().contains("dingtalk")) {
                    eventProcessor = new RepeatingSyncHandler(caldavSession, accountProvider, accountSettings);
                } else {
                    eventProcessor = new SinglePassSyncHandler(caldavSession, accountProvider, accountSettings);
                }

                List<CalDavCalendarWrapper> calendarWrappers = caldavSession.fetchRemoteCalendars(calendarInfos);

                // fetch up to date calendar info from the server
                List<Pair<CalendarInfo, CalDavCalendarWrapper>> matchedCalendars = resolveCalendars(calendarInfos, calendarWrappers);

                for (Pair<CalendarInfo, CalDavCalendarWrapper> pair : matchedCalendars) {
                    logger.info("Syncing calendar: {}, {}", pair.first.getDisplayName(), pair.first.getAccessMode());
                    Job job = syncCalendar(pair.first, pair.second);
                    // Null jobs, where saving failed, are dropped, so mergeJobs and saveFailedJobs
                    // see only saved jobs.
                    if (job != null) {
                        jobs.add(job);
                    }
                }
            } catch (Exception e) {
                // The exception is recorded, not rethrown, so retry evaluation and rescheduling
                // below still run.
                errorCollector.setOverallException(e);
            }

            Pair<Boolean, Boolean> evaluateIoRetryResult = evaluateIoRetry(accountHelper, account);

            boolean pendingJobs = false;
            // On an IO retry the network is checked at once; if it is down, the retry waits for
            // connectivity instead of backing off.
            if (evaluateIoRetryResult.first) {
                try {
                    // check if abort due to network
                    if (!isNetworkAvailable(false)) {
                        pendingJobs = true;
                    }
                } catch (CoarseLocationException ex) {
                    // ignored
                }
            }

            try {
                updateSyncSchedule(accountHelper, account, evaluateIoRetryResult.first, pendingJobs);
            } catch (Exception e) {
                logger.error("Summarising of sync failed.", e);
            }

            // Retried connection failures show no notification; the error is reported once retries
            // run out or the interval no longer applies.
            if (!evaluateIoRetryResult.first)
                reportErrors(account);

            if (evaluateIoRetryResult.first) {
                if (pendingJobs) {
                    JobService.requestConnectivityRetry("Syncer", getContext(),
                            JobService.createWhoForAccount(getContext(), account));
                    syncStatus.failWrongNetwork();
                    logger.info("Sending network");
                } else {
                    // The backoff count is the retry counter, already incremented by
                    // evaluateIoRetry.
                    JobService.requestBackoff("Syncer", getContext(),
                            JobService.createWhoForAccount(getContext(), account).setBackOffCount(accountHelper.getIORetries(account)));
                    syncStatus.failBackoff();
                    logger.info("Sending backoff");
                }
            } else {
                if (evaluateIoRetryResult.second) {
                    // Failed jobs are stored only if no calendar produced a job, and the next sync
                    // is then scheduled from the interval.
                    saveFailedJobs(calendarInfos, jobs, errorCollector.getOverallException(), startedAt);
                    JobService.requestRetrigger("Syncer", getContext(),
                            JobService.createWhoForAccount(getContext(), account)
                                    .setNextSync(accountSettings.getInterval().calculateNext(System.currentTimeMillis())));
                    syncStatus.fail();
                } else {
                    JobService.requestRetrigger("Syncer", getContext(),
                            JobService.createWhoForAccount(getContext(), account)
                                    .setNextSync(accountSettings.getInterval().calculateNext(System.currentTimeMillis())));

                    // mergeJobs gives null when no calendar produced a job.
                    syncStatus.sendJobResult(mergeJobs(jobs));
                }
            }

        } finally {
            logger.info("---Sync ended: {}---", account.name);
            // Runs on every exit path, including the early returns above.
            AndroidLogger.closeWriter();
            IoUtils.closeQuietly(syncStatus);
        }
    }

    /**
     * Overriding replaces the framework default; here a cancel request only logs.
     */
    @Override
    public void onSyncCanceled() {
        logger.info("On sync canceled called…");
    }

    /**
     * The framework default of this overload interrupts the sync thread; this override only logs,
     * so a running sync keeps going.
     */
    @Override
    public void onSyncCanceled(Thread thread) {
        logger.info("On sync cancelled called with thread: {}…", thread);
    }
    /**
     * Delegates with an offset of 0, so the next time is computed from now.
     */
    private void updateSyncSchedule(AccountHelper accountHelper, Account account, boolean exceptionOccurred,
                                    boolean pendingJobs) {
        scheduleNextSync(accountHelper, account, exceptionOccurred, pendingJobs, 0);
    }

    public CalDavSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    /**
     * Counts come from the session's active listeners, with import passed first and export second
     * to match saveJob's parameter order.
     */
    private Job createJob(final Schedule schedule, final Exception e, final long startedAt) {
        return saveJob(schedule, e, startedAt, caldavSession.getImportUtils().getActiveListener().getSuccess(), caldavSession
                .getExportUtils().getActiveListener().getSuccess());
    }

    /**
     * A TestActivity context marks a test run, which skips result overviews and error reporting.
     */
    private boolean isTesting() {
        return getContext() instanceof TestActivity;
    }
}
