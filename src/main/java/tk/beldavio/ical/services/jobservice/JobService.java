/*
 * Keeps a table of pending sync entries (Who objects) in a cache file and uses it to start, retry,
 * reschedule or cancel runs for stored schedules and CalDAV accounts. The static request methods
 * put a launch-type ordinal, an optional Who, the caller and any extras into an intent and enqueue
 * it. onHandleWork then loads the table, dispatches on the type, rebuilds the network listeners
 * from the entries waiting for a suitable network, and writes the table back. Timed runs use
 * JobScheduler from API 21 and AlarmManager below it, and CalDAV accounts also get a
 * ContentResolver periodic sync. Entries are matched by account name when one is set and by
 * schedule id otherwise.
 */
package tk.beldavio.ical.services.jobservice;

import android.accounts.Account;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import app.io.IoUtils;
import app.signal.SignalBroadcaster;
import app.support.PendingIntentFlags;
import app.sync.ContentProviderChangeHandler;
import tk.beldavio.android.utils.logging.AndroidLogger;
import tk.beldavio.ical.broadcasting.SIGNAL;
import tk.beldavio.ical.exceptions.CoarseLocationException;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Interval;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.SyncAccountSettings;
import tk.beldavio.ical.model.WlanItem;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.receivers.ConnectivityReceiver;
import tk.beldavio.ical.receivers.WifiReceiver;
import tk.beldavio.ical.services.PlannedOperationJobReceiver;
import tk.beldavio.ical.services.RunningMuini;
import tk.beldavio.ical.tools.BootTool;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.ical.tools.network.NetworkUtils;
import tk.beldavio.ical.views.network.NetworkTypeWidget;
import tk.beldavio.ical.widget.StartWidget;
import app.ui2.AppConstants;

/**
 * The table fields are loaded only while lookupTable is null, so one service instance keeps its
 * in-memory table across all the work items it handles.
 */
public class JobService extends JobIntentService {
    private static final Logger logger = LoggerFactory.getLogger(JobService.class.getName());

    /**
     * Callback that receives the SignalBroadcaster opened by runWithSyncFile; the code passes
     * SignalBroadcaster method references to it.
     */
    private interface FileAction {
        void accept(SignalBroadcaster fileMarks);
    }

    /**
     * Values passed to JobInfo.Builder.setRequiredNetworkType for the system network jobs
     * scheduled below.
     */
    private static final int WIFI_TYPE = 2;
    private static final int ALL_NETWORK_TYPE = 3;
    private static final int METERED_NETWORK_TYPE = 1;

    /**
     * Assigned in onCreate; loadLookupTable and saveLookupTable both need it.
     */
    private File lookupFile;
    /**
     * Working list of Who entries that the handlers edit; savedLookupTable holds the last loaded
     * or written state so that unchanged tables are not written again.
     */
    private ArrayList lookupTable;
    private ArrayList savedLookupTable;

    /**
     * Only the ordinal of a constant travels in the intent extra, so dispatchLaunch and
     * onHandleWork must see the same constant order.
     */
    enum LAUNCH_TYPE {
        TYPE_REMOVE, TYPE_ADD_FOR_CONNECTIVITY, TYPE_ADD_FOR_BACKOFF,
        TYPE_ADD_FOR_RETRIGGER, TYPE_CONNECTIVITY_CHANGE, TYPE_FORCED_START, TYPE_BOOT, TYPE_WHO_IS_LEFT, TYPE_FORCED_START_ID,
        TYPE_CONTENT_PROVIDER_CHANGE
    }

    @Override
    protected void onHandleWork(Intent intent) {
        try {
            // Every handler below reads or edits lookupTable, so the table has to be loaded first.
            loadLookupTable();

            // If the extra is missing, readLaunchType returns -1 and this index throws; the catch
            // at the end logs the exception and nothing else is handled.
            LAUNCH_TYPE type = LAUNCH_TYPE.values()[readLaunchType(intent)];

            Who who = null;

            // A start by id rebuilds its Who from the stored schedule or account. When neither
            // exists, the table entry whose resolved id matches is dropped, the listeners and file
            // are updated, and the method returns early.
            if (type == LAUNCH_TYPE.TYPE_FORCED_START_ID) {
                int id = intent.getIntExtra("id", -1);
                int backoffCount = intent.getIntExtra("jobserviceBackoffCount", 0);
                who = createWhoFromId(id, backoffCount);

                if (who == null) {
                    logger.warn("Found invalid trigger with jobId {} caller {}…", id, intent.getStringExtra("caller"));
                    // resolveJobId may look up the account and store its id on CalDAV entries that
                    // still have id 0.
                    for (Iterator<Who> iterator = lookupTable.iterator(); iterator.hasNext(); ) {
                        Who current = iterator.next();
                        if (resolveJobId(current) == id) {
                            iterator.remove();
                            break;
                        }
                    }

                    updateNetworkTriggers();
                    saveLookupTable();
                    AndroidLogger.closeWriter();
                    return;
                }
            } else {
                who = readWho(intent);
            }

            // For every type except boot, schedules are rebuilt when BootTool reports that boot
            // handling did not run; initializeSchedules itself ignores calls made within 10 s of
            // the previous one.
            if (type != LAUNCH_TYPE.TYPE_BOOT) {
                BootTool.TYPE bootState = BootTool.checkBootTypeDefault(getBaseContext());

                if (bootState != BootTool.TYPE.BOOT_CALLED) {
                    logger.info("Boot was not called: {}", bootState);
                    initializeSchedules();
                }
            }

            String caller = intent.getStringExtra("caller");

            // Status queries and provider changes are frequent and are not logged.
            if (type != LAUNCH_TYPE.TYPE_WHO_IS_LEFT && type !=LAUNCH_TYPE.TYPE_CONTENT_PROVIDER_CHANGE) {
                logger.info("[{}]/[{}] {}", new Object[]{type, caller, who != null ? who : "-"});
            }

            switch (type) {
                case TYPE_REMOVE:
                    removeWho(who);
                    break;

                case TYPE_BOOT:
                    initializeSchedules();
                    break;

                case TYPE_CONNECTIVITY_CHANGE:
                    // The item is null when notifyConnectivityChanged got none; matchesNetwork
                    // then never matches WLAN entries, only ALL and NOT_ROAMING ones.
                    WlanItem wlanItem = (WlanItem) intent.getSerializableExtra("jobserviceWlanItem");
                    retryWrongNetworkWork(wlanItem, caller);
                    break;

                case TYPE_ADD_FOR_RETRIGGER:
                    rescheduleWho(who);
                    break;

                case TYPE_ADD_FOR_BACKOFF:
                    scheduleBackoffRetry(who);
                    break;

                case TYPE_ADD_FOR_CONNECTIVITY:
                    addConnectivityTrigger(who);
                    break;

                case TYPE_WHO_IS_LEFT:
                    broadcastStatus(intent.getStringExtra("backAction"));
                    break;

                case TYPE_FORCED_START:
                case TYPE_FORCED_START_ID:
                    handleForcedStart(who, caller, intent.getBooleanExtra("fromUser", false));
                    break;
                case TYPE_CONTENT_PROVIDER_CHANGE:
                    ContentProviderChangeHandler.handleContentChange(getBaseContext());
                    break;
            }

            // Runs after every handled type so that the listeners always reflect the entries left
            // waiting for a network. An exception before this point skips both this step and the
            // save.
            updateNetworkTriggers();

            saveLookupTable();
        } catch (Exception e) {
            logger.error("JobService failed…", e);
        }

        // Outside the try block, so the log writer is closed after both normal and failed runs.
        AndroidLogger.closeWriter();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept in the cache directory; a missing file is read as an empty table.
        lookupFile = new File(getCacheDir(), "joblookup");
    }

    /**
     * Reads the file once per service instance. If parsing fails, both lists are reset to empty,
     * and the next saveLookupTable then deletes the file.
     */
    private void loadLookupTable() {
        try {
            if (lookupTable == null) {
                lookupTable = new ArrayList();
                savedLookupTable = new ArrayList<>();

                if (!lookupFile.exists()) {
                    return;
                }

                BufferedReader reader = null;

                try {
                    long time = System.currentTimeMillis();
                    reader = new BufferedReader(new FileReader(lookupFile));
                    savedLookupTable = Who.deserializeAll(reader);
                    logger.debug("[TABLE] Loading of: {} entries took: {}ms", savedLookupTable.size(),
                            System.currentTimeMillis() - time);
                    // A separate list, so entries added or removed later show up as a difference
                    // in saveLookupTable's equals check.
                    lookupTable = new ArrayList(savedLookupTable);
                } catch (Exception e) {
                    logger.error("Loading lookuptable failed…", e);

                    lookupTable = new ArrayList<>();
                    savedLookupTable = new ArrayList<>();
                } finally {
                    IoUtils.closeQuietly(reader);
                }
            }
        } finally {
            logger.debug("Lookuptable: {}", lookupTable == null || lookupTable.isEmpty() ? "empty" : lookupTable.size());
        }
    }

    /**
     * Puts one extra per entry that has a signal into an intent with the given action. The key
     * comes from the account name for CALDAV entries and from the schedule id for others, and the
     * value is the signal ordinal. The widget status action goes straight to StartWidget; every
     * other action is broadcast.
     */
    private void broadcastStatus(String action) {
        Intent intent = new Intent(action);

        for (Who who : (ArrayList<Who>) lookupTable) {
            if (who.getSignal() == null) {
                continue;
            }

            String id = who.getType() == Schedule.TYPE.CALDAV ? SignalBroadcaster.buildStringId(who.getAccountInfo()) : SignalBroadcaster.buildLongId(who.getScheduleId());
            intent.putExtra(id, who.getSignal().ordinal());
        }

        if ("tk.beldavio.icalimportexport.JOB_SERVICE_STATUS_UPDATE".equals(action)) {
            StartWidget.updateWidgets(getBaseContext(), intent,
                    AppWidgetManager.getInstance(getBaseContext()));
        } else {
            sendBroadcast(intent);
        }
    }

    /**
     * Marks the entry as waiting for a suitable network; updateNetworkTriggers at the end of
     * onHandleWork then turns on the matching listener.
     */
    private void addConnectivityTrigger(Who who) {
        replaceOrAddWho(who.setSignal(SIGNAL.FAILED_WRONG_NETWORK));
    }

    /**
     * Replacing the entry at the index found by findWhoIndex keeps one entry per account or
     * schedule id.
     */
    private void replaceOrAddWho(Who who) {
        int index = findWhoIndex(who);

        if (index != -1) {
            lookupTable.set(index, who);
        } else {
            lookupTable.add(who);
        }
    }

    /**
     * An empty table deletes the file instead of writing it. The snapshot is updated only after a
     * write succeeds, so after a failure the next call still sees a difference and tries again.
     */
    private void saveLookupTable() {
        if (lookupTable == null || lookupTable.isEmpty()) {
            if (!lookupFile.exists()) {
                logger.debug("Lookup table already deleted…");
            } else {
                logger.debug("Lookup table deleted: {}", lookupFile.delete());
            }

            return;
        }

        if (savedLookupTable.equals(lookupTable)) {
            logger.debug("Lookuptable did not change, skip saving…");
            return;
        }

        BufferedWriter writer = null;

        try {
            long start = System.currentTimeMillis();

            writer = new BufferedWriter(new FileWriter(lookupFile));
            Who.serializeAll(writer, lookupTable);
            logger.debug("[TABLE] Saving of: {} entries took: {}ms", lookupTable.size(),
                    System.currentTimeMillis() - start);

            savedLookupTable = new ArrayList<>(lookupTable);

            logger.debug("Saved {} values to lookuptable…", lookupTable.size());
        } catch (Exception e) {
            logger.error("Saving lookuptable failed…", e);
        } finally {
            IoUtils.closeQuietly(writer);
        }
    }

    /**
     * Sends the same id and backoff count that scheduleTrigger puts into the extras of its
     * scheduled jobs.
     */
    public static void startByJobId(String caller, Context context, int jobid, int backoffCount) {
        Bundle extras = new Bundle();
        extras.putInt("id", jobid);
        extras.putInt("jobserviceBackoffCount", backoffCount);
        dispatchLaunch(caller, context, null, LAUNCH_TYPE.TYPE_FORCED_START_ID, extras);
    }

    public static void startForced(String caller, Context context, Who who, boolean wasUserAction) {
        Bundle extras = new Bundle();
        extras.putBoolean("fromUser", wasUserAction);
        dispatchLaunch(caller, context, who, LAUNCH_TYPE.TYPE_FORCED_START, extras);
    }

    /**
     * Any stored entry is removed first. An incoming backoff count of 0 takes over the stored
     * count, so retries keep counting. The Who then either runs or goes back into the table marked
     * as waiting for the right network.
     */
    private void handleForcedStart(Who who, String caller, boolean wasUserAction) {
        int existingPos = findWhoIndex(who);

        if (existingPos != -1) {
            Who existingWho = (Who) lookupTable.get(existingPos);
            if (who.getBackOffCount() == 0) {
                who.setBackOffCount(existingWho.getBackOffCount());
            }

            lookupTable.remove(existingPos);
        }

        fillNetworkSettings(who);

        // If the network cannot be checked, the start goes ahead
        boolean properNetwork = true;

        try {
            // Checked against the entry's network type and pinned BSSIDs after fillNetworkSettings
            // has filled them in from the account or schedule if they were missing.
            properNetwork = NetworkUtils.checkStatus(this, who.getNetworkType(), who.getBssid()) == NetworkUtils.STATUS.OK;
        } catch (CoarseLocationException e) {
        }

        if (properNetwork) {
            try {
                startSync(who, caller, wasUserAction);
            } catch (FileNotFoundException e) {
                logger.error("[INVALID]");
                // startSync throws FileNotFoundException when the account or schedule no longer
                // exists, so the entry's triggers are cancelled.
                removeWho(who);
            }
        } else {
            logger.warn("[NETWORK NOT APPLYING]");

            // Adding cannot create a duplicate here because any stored entry was removed above.
            lookupTable.add(who.setSignal(SIGNAL.FAILED_WRONG_NETWORK));
            runWithSyncFile(who, SignalBroadcaster::failWrongNetwork);
        }
    }

    /**
     * The run happens when the refreshed interval applies now or the user asked for it. CalDAV
     * requests a forced, expedited sync unless one is already active, in which case it only sets
     * STARTED. Other schedules are queued unless they ran too recently. A missing account or
     * schedule marks failNonExistent and rethrows. When there is no error, the next trigger is
     * always scheduled.
     */
    private void startSync(Who who, String caller, boolean wasUserAction) throws FileNotFoundException {
        loadInterval(who);
        int jobId = resolveJobId(who);

        boolean scheduleToRun = who.getInterval().applies();
        boolean started = false;
        long now = System.currentTimeMillis();

        if (scheduleToRun || wasUserAction) {
            try {
                if (who.getType() == Schedule.TYPE.CALDAV) {
                    Account account = new AccountHelper(this).getAccountByName(who.getAccountInfo());

                    if (account == null) {
                        throw new FileNotFoundException();
                    }

                    // started is true only when no sync is active for the account, and only then
                    // is a new sync requested.
                    started = !ContentResolver.isSyncActive(account, AndroidCalendar.AUTHORITY);

                    if (!started) {
                        who.setSignal(SIGNAL.STARTED);
                        logger.info("[ALREADY SYNCING] caller: {}, from user: {}", caller, wasUserAction);
                    } else {
                        Bundle options = new Bundle();
                        options.putBoolean("force", true);
                        options.putBoolean("fromUser", wasUserAction);
                        options.putBoolean("expedited", true);

                        ContentResolver.requestSync(account, AndroidCalendar.AUTHORITY, options);
                    }
                } else {
                    try {
                        Database database = Database.getInstance(this);
                        Schedule schedule = database.getSchedule((long) jobId);

                        if (schedule == null) {
                            throw new FileNotFoundException();
                        }

                        // A user action always starts; otherwise a schedule that ran too recently
                        // is skipped.
                        started = wasUserAction || !schedule.isNowTooFrequent();

                        if (!started) {
                            // For a skipped run the next time is computed from the last sync
                            // rather than from now; e.g. last sync at T gives calculateNext(T).
                            now = schedule.getLastSync();
                        }
                    } catch (Exception e) {
                        // Any database failure is reported as a missing schedule, so callers treat
                        // the entry as gone.
                        throw new FileNotFoundException(e.getMessage());
                    }

                    if (started) {
                        RunningMuini.enqueueSchedule(this, (long) jobId, who.getBackOffCount(), wasUserAction);
                    }
                }
            } catch (FileNotFoundException e) {
                runWithSyncFile(who, SignalBroadcaster::failNonExistent);
                throw e;
            }
        }

        logger.info("[STARTING] Interval: {}, Started: {}, FromUser: {}",
                new Object[]{scheduleToRun, started, wasUserAction});

        scheduleTrigger(who, who.getInterval().calculateNext(now));
    }

    /**
     * A triggerTime of 0 means now plus the interval length, and nothing is scheduled when there
     * is no interval. The same resolved id is used for the job or alarm, so scheduling again
     * replaces the earlier one with that id.
     */
    private void scheduleTrigger(Who who, long triggerTime) {
        int jobId = resolveJobId(who);
        long duration = loadInterval(who);

        if (triggerTime == 0) {
            if (duration <= 0) {
                return;
            }

            triggerTime = System.currentTimeMillis() + duration;
        }

        // Math.max keeps triggerTime at or above currentTimeMillis + 180000 - uptimeMillis. With
        // 60000 ms of uptime that is now + 120000 ms; once uptime passes 180000 ms this value lies
        // in the past and triggerTime stays as it is.
        long minMillisDiff = System.currentTimeMillis() + 180000 - SystemClock.uptimeMillis();
        triggerTime = Math.max(triggerTime, minMillisDiff);
        logger.info("[RETRIGGERED] At {}", AppConstants.dateTimeZoneFormat.format(new Date(triggerTime)));


        // Below API 21, alarms start RunningMuini through createPendingIntent, repeating by the
        // interval when there is one. CalDAV entries get no alarm and rely on the periodic sync
        // set up below.
        if (Build.VERSION.SDK_INT < 21) {
            if (who.getType() != Schedule.TYPE.CALDAV) {
                if (duration > 0) {
                    AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime, duration,
                            createPendingIntent(jobId, who));
                } else {
                    AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    alarmMgr.set(AlarmManager.RTC_WAKEUP, triggerTime, createPendingIntent(jobId, who));
                }
            }
        } else {
            JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);


            // The delay is measured from now, and the extras carry the id and backoff count that
            // startByJobId expects.
            long delay = triggerTime - System.currentTimeMillis();

            PersistableBundle bundle = new PersistableBundle();
            bundle.putInt("id", jobId);
            bundle.putInt("jobserviceBackoffCount", who.getBackOffCount());

            JobInfo.Builder builder = new JobInfo.Builder(jobId,
                    new ComponentName(this, PlannedOperationJobReceiver.class))
                    .setPersisted(true).setExtras(bundle);
            builder.setMinimumLatency(delay);
            // Allows the job to run up to one minute after its earliest start.
            builder.setOverrideDeadline(delay + 60000);


            jobScheduler.schedule(builder.build());
        }


        // CalDAV accounts also get automatic sync and a periodic sync at the interval in seconds;
        // cancelTriggers turns both off again.
        if (who.getType() == Schedule.TYPE.CALDAV) {
            Account account = new AccountHelper(this).getAccountByName(who.getAccountInfo());
            ContentResolver.setSyncAutomatically(account, "com.android.calendar", true);
            ContentResolver.addPeriodicSync(account, "com.android.calendar", new Bundle(),
                    who.getInterval().getIntervalInS());
        }
    }

    /**
     * Starts from the Who's own interval and replaces it with the account settings for CALDAV or
     * the stored schedule otherwise; lookup failures keep the existing value. Stores the result on
     * the Who and returns its length only when hasDay is true, otherwise 0.
     */
    private long loadInterval(Who who) {
        Interval interval = who.getInterval() != null ? who.getInterval() : null;

        if (who.getType() == Schedule.TYPE.CALDAV) {
            AccountHelper helper = new AccountHelper(this);
            Account account = helper.getAccountByName(who.getAccountInfo());

            if (account != null) {
                SyncAccountSettings settings = helper.getSettings(account);
                interval = settings.getInterval();
            }
        } else {
            try {
                Database database = Database.getInstance(this);
                Schedule schedule = database.getSchedule(who.getScheduleId(), false);
                interval = schedule.getInterval();
            } catch (Exception e) {
            }
        }

        if (interval != null) {
            who.setInterval(interval);
            if (interval.hasDay()) {
                return interval.getInterval();
            }
        }

        return 0;
    }

    private int resolveJobId(Who who) {
        // CalDAV entries without an id take the id of their account
        if (who.getType() == Schedule.TYPE.CALDAV && who.getScheduleId() == 0) {
            AccountHelper helper = new AccountHelper(this);
            Account account = helper.getAccountByName(who.getAccountInfo());

            if (account == null) {
                return 0;
            }

            long longId = helper.getId(account);
            if (longId > 0) {
                who.setScheduleId(longId);
            }

            return (int) longId;
        }

        return (int) who.getScheduleId();
    }

    /**
     * Returns whether an entry was removed, so removeWho can log only real removals.
     */
    private boolean removeFromList(Who who) {
        int pos = findWhoIndex(who);

        if (pos != -1) {
            lookupTable.remove(pos);
            return true;
        }

        return false;
    }

    /**
     * The key depends on the Who searched for: a non-empty account name is compared with each
     * entry's name, otherwise schedule ids are compared and an id of 0 never matches. Returns the
     * first match or -1.
     */
    private int findWhoIndex(Who who) {
        boolean isCalDav = !TextUtils.isEmpty(who.getAccountInfo());

        for(int i = 0; i < lookupTable.size(); ++i) {
            Who other = (Who) lookupTable.get(i);

            if (isCalDav) {
                if (TextUtils.equals(who.getAccountInfo(), other.getAccountInfo())) {
                    return i;
                }
            } else {
                if (who.getScheduleId() != 0 && who.getScheduleId() == other.getScheduleId()) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Cancels the job or alarm and also any account sync, for every type. Exceptions are logged
     * and not thrown, so removeWho still removes the table entry.
     */
    private void cancelTriggers(Who who) {
        try {
            if (Build.VERSION.SDK_INT < 21) {
                if (who.getType() != Schedule.TYPE.CALDAV) {
                    AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    manager.cancel(createPendingIntent(resolveJobId(who), who));
                }
            } else {
                JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
                jobScheduler.cancel(resolveJobId(who));
            }

            // Cancel android accounts
            {
                Account account = new AccountHelper(this).getAccountByName(who.getAccountInfo());

                if (account != null) {
                    ContentResolver.setSyncAutomatically(account, "com.android.calendar", false);
                    ContentResolver.removePeriodicSync(account, "com.android.calendar", new Bundle());
                }
            }
        } catch (Exception e) {
            logger.error("Clearing hooks failed…", e);
        }
    }

    private void removeWho(Who who) {
        cancelTriggers(who);

        if (removeFromList(who)) {
            logger.debug("Removed from connectivity change listening…");
        }
    }

    /**
     * Takes the entry out of the table, so it no longer waits for a network, and schedules its
     * next run from nextSync. With neither nextSync nor an interval, its triggers are cancelled. A
     * time that is past or within 30 s becomes now + 30000; e.g. a nextSync 10 s ago is moved to
     * 30 s from now.
     */
    private void rescheduleWho(Who who) {
        removeFromList(who);

        long triggerTime = who.getNextSync();

        long duration = loadInterval(who);

        if (triggerTime == 0 && duration == 0) {
            logger.info("No interval, will clear triggers…");

            cancelTriggers(who);
            return;
        }

        if (triggerTime == 0) {
            triggerTime = System.currentTimeMillis() + duration;
        } else if (triggerTime <= System.currentTimeMillis() + 30000) {
            triggerTime = System.currentTimeMillis() + 30000;
            logger.debug("Adjusting millis…");
        }

        scheduleTrigger(who, triggerTime);
    }

    /**
     * The delay is backoff count squared in minutes: a count of 3 gives 9 minutes, and a count of
     * 0 gives now, which scheduleTrigger then raises to its lower bound.
     */
    private void scheduleBackoffRetry(Who who) {
        replaceOrAddWho(who.setSignal(SIGNAL.FAILED_BACKOFF));
        long delayInMillis = (long) (Math.pow(who.getBackOffCount(), 2) * 60 * 1000);

        scheduleTrigger(who, System.currentTimeMillis() + delayInMillis);
    }

    /**
     * Starts each entry waiting for a network whose requirement the new connection meets, and
     * drops it from the table. The removal goes through the iterator because the list is being
     * walked. Entries that no longer exist are also dropped and their triggers cancelled.
     */
    private void retryWrongNetworkWork(WlanItem item, String caller) {
        logger.debug("Checking {}", lookupTable.size());
        for (Iterator<Who> iterator = lookupTable.iterator(); iterator.hasNext(); ) {
            Who who = iterator.next();

            if (who.getSignal() != SIGNAL.FAILED_WRONG_NETWORK) {
                continue;
            }

            if (matchesNetwork(who, item)) {
                try {
                    startSync(who, caller, false);

                    iterator.remove();
                } catch (FileNotFoundException e) {
                    logger.warn("{} not valid anymore…", who);

                    iterator.remove();
                    cancelTriggers(who);
                }
            }
        }
    }

    /**
     * ALL always matches and NOT_ROAMING checks the current connection. WLAN needs a reported
     * item, and then matches any WLAN when no BSSIDs are pinned or when one pinned item applies.
     * Every other type, including null, gives false.
     */
    private boolean matchesNetwork(Who who, WlanItem item) {
        if (who.getNetworkType() == NetworkTypeWidget.NETWORK_TYPE.ALL) {
            return true;
        } else if (who.getNetworkType() == NetworkTypeWidget.NETWORK_TYPE.NOT_ROAMING) {
            return NetworkUtils.isConnectedNotRoaming(this);
        } else if (who.getNetworkType() == NetworkTypeWidget.NETWORK_TYPE.WLAN
                && item != null) {
            if (who.getBssid() == null || who.getBssid().isEmpty()) {
                return true;
            } else {
                for (WlanItem wlan : who.getBssid()) {
                    if (wlan.applies(item)) {
                        return true;
                    }
                }

                return false;
            }
        }

        return false;
    }

    /**
     * Returns -1 when the extra is absent or its value otherwise.
     */
    private int readLaunchType(Intent intent) {
        return intent.hasExtra("jobserviceType") ? intent.getIntExtra(
                "jobserviceType", -1) : -1;
    }

    private Who readWho(Intent intent) {
        return intent.hasExtra("jobserviceWho") ? (Who) intent.getSerializableExtra("jobserviceWho") : null;
    }

    /**
     * The WLAN item is optional; without one, the connectivity handler cannot match WLAN entries.
     */
    public static void notifyConnectivityChanged(String caller, Context context,
                                                 WlanItem wlanItem) {
        Bundle extras = new Bundle();

        if (wlanItem != null) {
            extras.putSerializable("jobserviceWlanItem", wlanItem);
        }

        dispatchLaunch(caller, context, null, LAUNCH_TYPE.TYPE_CONNECTIVITY_CHANGE, extras);
    }

    public static void notifyProviderChanged(String caller, Context context) {
        dispatchLaunch(caller, context, null, LAUNCH_TYPE.TYPE_CONTENT_PROVIDER_CHANGE, null);
    }

    public static void requestRemoval(String caller, Context context, Who who) {
        dispatchLaunch(caller, context, who, LAUNCH_TYPE.TYPE_REMOVE, null);
    }

    public static void requestBackoff(String caller, Context context, Who who) {
        dispatchLaunch(caller, context, who, LAUNCH_TYPE.TYPE_ADD_FOR_BACKOFF, null);
    }

    public static void requestConnectivityRetry(String caller, Context context, Who who) {
        dispatchLaunch(caller, context, who, LAUNCH_TYPE.TYPE_ADD_FOR_CONNECTIVITY, null);
    }

    public static void requestRetrigger(String caller, Context context, Who who) {
        dispatchLaunch(caller, context, who, LAUNCH_TYPE.TYPE_ADD_FOR_RETRIGGER, null);
    }

    public static void requestBoot(Context context, String caller) {
        dispatchLaunch(caller, context, null, LAUNCH_TYPE.TYPE_BOOT, null);
    }

    public static void requestWhoIsLeft(String caller, Context context, String backAction) {
        Bundle extras = new Bundle();
        extras.putString("backAction", backAction);

        dispatchLaunch(caller, context, null, LAUNCH_TYPE.TYPE_WHO_IS_LEFT, extras);
    }


    /**
     * Every request goes through JobIntentService with the same work id for this class, so the
     * work items are handled one after another by onHandleWork.
     */
    private static void dispatchLaunch(String caller, Context context,
                                       Who who, LAUNCH_TYPE type, Bundle extras) {
        Intent intent = new Intent();

        intent.putExtra("jobserviceType", type.ordinal());

        if (who != null) {
            intent.putExtra("jobserviceWho", who);
        }

        intent.putExtra("caller", caller);

        if (extras != null) {
            intent.putExtras(extras);
        }

        JobIntentService.enqueueWork(context, JobService.class, 1003,
                intent);
    }

    /**
     * The action includes the job id, so intents for different ids are never treated as equal by
     * PendingIntent matching, which ignores extras.
     */
    private static Intent createRunIntent(Context context, int jobId, int backoffCount) {
        Intent intent = new Intent(context, RunningMuini.class);

        intent.putExtra("schedule", (long) jobId);
        intent.setAction("maumauSchedule" + jobId);
        intent.putExtra("jobserviceBackoffCount", backoffCount);

        return intent;
    }

    private Intent createIntentFor(int jobId, int backoffCount) {
        return createRunIntent(this, jobId, backoffCount);
    }

    /**
     * Built the same way for both scheduling and cancelling, so cancelTriggers gets a matching
     * PendingIntent for the alarm set in scheduleTrigger.
     */
    private PendingIntent createPendingIntent(int jobId, Who who) {
        return PendingIntent.getService(this, jobId,
                createIntentFor(jobId, who.getBackOffCount()), PendingIntentFlags.getFlags());
    }

    /**
     * Looks only at entries waiting for a suitable network. WLAN entries request the wifi
     * listener, and those with pinned BSSIDs also request the delayed variant. The wifi listener
     * stays off while any ALL entry waits.
     */
    private void updateNetworkTriggers() {
        boolean updateAllTrigger = false;
        boolean updateNotRoamingTrigger = false;
        boolean updateWifiTrigger = false;

        boolean hasWifiTrigger = false;

        for (Who who : (ArrayList<Who>) lookupTable) {
            if (who.getSignal() != SIGNAL.FAILED_WRONG_NETWORK || who.getNetworkType() == NetworkTypeWidget.NETWORK_TYPE.NONE) {
                continue;
            }

            if (who.getNetworkType() == NetworkTypeWidget.NETWORK_TYPE.ALL) {
                updateAllTrigger = true;
            } else if (who.getNetworkType() == NetworkTypeWidget.NETWORK_TYPE.NOT_ROAMING) {
                updateNotRoamingTrigger = true;
            } else if (who.getNetworkType() == NetworkTypeWidget.NETWORK_TYPE.WLAN) {
                if (who.getBssid() != null && who.getBssid().size() > 0) {
                    updateWifiTrigger = true;
                }

                hasWifiTrigger = true;
            }
        }

        updateConnectivityReceiver(this, updateAllTrigger, updateNotRoamingTrigger);
        updateWifiSchedule(this, !updateAllTrigger && hasWifiTrigger, updateWifiTrigger);
    }

    /**
     * From API 24 system jobs are used; below that a manifest receiver is switched on or off, and
     * the NOT_ROAMING flag has no effect.
     */
    private static void updateConnectivityReceiver(Context context, boolean updateAll,
                                                   boolean updateNotRoaming) {
        if (Build.VERSION.SDK_INT >= 24) {
            updateSystemJobs(context, updateAll, updateNotRoaming);
        } else {
            ComponentName connectivityReceiver = new ComponentName(context,
                    ConnectivityReceiver.class);
            setComponentEnabled(context, connectivityReceiver, updateAll);
        }
    }

    /**
     * Each job has a fixed id, so scheduling replaces the previous job and cancelling clears it
     * when no waiting entry needs it.
     */
    private static void updateSystemJobs(Context context, boolean updateAll, boolean updateNotRoaming) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);


        if (updateNotRoaming) {
            JobInfo.Builder builder = new JobInfo.Builder(1001, new ComponentName(context, SystemJobServiceRetriever.class.getName()))
                    .setRequiredNetworkType(ALL_NETWORK_TYPE).setPersisted(true);
            jobScheduler.schedule(builder.build());
        } else {
            jobScheduler.cancel(1001);
        }

        if (updateAll) {
            JobInfo.Builder builder = new JobInfo.Builder(1000, new ComponentName(context, SystemJobServiceRetriever.class.getName()))
                    .setRequiredNetworkType(METERED_NETWORK_TYPE).setPersisted(true);
            jobScheduler.schedule(builder.build());
        } else {
            jobScheduler.cancel(1000);
        }
    }

    private void updateWifiSchedule(Context context,
                                    boolean updateNetwork, boolean withBssid) {
        if (Build.VERSION.SDK_INT >= 24) {
            scheduleNetworkJob(context, updateNetwork, withBssid);
        } else {
            ComponentName wifiReceiver = new ComponentName(context, WifiReceiver.class);
            setComponentEnabled(context, wifiReceiver, updateNetwork);
        }
    }

    /**
     * Disabling is always written, but enabling is skipped when the component is already enabled.
     * DONT_KILL_APP keeps the running app alive during the change.
     */
    private static void setComponentEnabled(Context context, ComponentName component, boolean state) {
        if (!state || !isComponentEnabled(context, component)) {
            context.getPackageManager().setComponentEnabledSetting(component, state ?
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);

            logger.trace("Component[{}] state expected: {} -> new: {}",
                    new Object[]{component.getShortClassName(), state,
                    isComponentEnabled(context, component)});
        }
    }

    private static boolean isComponentEnabled(Context context, ComponentName component) {
        return PackageManager.COMPONENT_ENABLED_STATE_ENABLED == context.getPackageManager()
                .getComponentEnabledSetting(component);
    }

    /**
     * While on wifi with pinned BSSIDs, or while off wifi on a network that is not metered, the
     * job waits 15 minutes, with its deadline at 15 × 1.2 = 18 minutes. In every other case it
     * runs as soon as its network requirement is met.
     */
    private void scheduleNetworkJob(Context context, boolean updateNetwork, boolean withBssid) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        if (updateNetwork) {
            JobInfo.Builder builder = new JobInfo.Builder(1002, new ComponentName(context, SystemJobServiceRetriever.class.getName()))
                    .setRequiredNetworkType(WIFI_TYPE);

            if (NetworkUtils.isWifiConnected(context)) {
                if (withBssid) {
                    builder.setMinimumLatency(1000 * 60 * 15);
                    builder.setOverrideDeadline((long) (1000 * 60 * 15 * 1.2));
                }
            } else {
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                if (!manager.isActiveNetworkMetered()) {
                    builder.setMinimumLatency(1000 * 60 * 15);
                    builder.setOverrideDeadline((long) (1000 * 60 * 15 * 1.2));
                }
            }

            builder.setPersisted(true);
            jobScheduler.schedule(builder.build());
        } else {
            jobScheduler.cancel(1002);
        }
    }

    /**
     * The broadcaster is keyed the same way as in broadcastStatus. markStarted runs before the
     * action, and the finally block closes the broadcaster even if the action throws.
     */
    private void runWithSyncFile(Who who, FileAction action) {
        SignalBroadcaster fileMarks;
        if (who.getType() == Schedule.TYPE.CALDAV) {
            fileMarks = SignalBroadcaster.forStringId(this, who.getAccountInfo());
        } else {
            fileMarks = SignalBroadcaster.forLongId(this, who.getScheduleId());
        }

        try {
            fileMarks.markStarted();
            action.accept(fileMarks);
        } finally {
            IoUtils.closeQuietly(fileMarks);
        }
    }

    /**
     * Calls within 10 s of the stored last-boot time are ignored, and the time is stored before
     * any work is done. Import, export and transfer schedules are rescheduled from their stored
     * nextSync. Each account gets calculateNext(now - interval), so with a 1 h interval the next
     * time is computed from one hour ago.
     */
    private void initializeSchedules() {
        PreferencesGen prefs = PreferencesGen.getInstance(this);
        long lastBoot = prefs.getLastBoot();

        if (System.currentTimeMillis() - lastBoot < 1000 * 10) {
            logger.warn("Boot called too frequent…");
            return;
        }

        prefs.setLastBoot(System.currentTimeMillis());

        Database db = Database.getInstance(this);
        List<Schedule> schedules = db.getSchedules(Schedule.TYPE.IMPORT,
                Schedule.TYPE.EXPORT, Schedule.TYPE.TRANSFER);

        for (Schedule schedule : schedules) {
            Who who = createWhoFromSchedule(schedule)
                    .setNextSync(schedule.getNextSync());

            logger.info("[INITIALIZING] {}", who);
            rescheduleWho(who);
        }

        AccountHelper accountHelper = new AccountHelper(getBaseContext());
        Account[] accounts = accountHelper.getICalAccounts();

        for (Account account : accounts) {
            SyncAccountSettings schedule = accountHelper.getSettings(account);

            Who who = createWhoForAccount(getBaseContext(), account)
                    .setNextSync(schedule.getInterval().calculateNext(
                            System.currentTimeMillis() - schedule.getInterval().getInterval()));

            logger.info("[INITIALIZING] {}", who);
            rescheduleWho(who);
        }
    }

    /**
     * Schedule id 0 means resolveJobId later takes the account id. The pinned networks are copied
     * into a new list.
     */
    public static Who createWhoForAccount(Context context, Account account) {
        SyncAccountSettings settings = new AccountHelper(context).getSettings(account);

        return new Who(Schedule.TYPE.CALDAV, 0, account.name,
                0, settings.getInterval(), 0,
                settings.getNetworkType(), new ArrayList<>(settings.getNetworkPinning()));
    }

    /**
     * Without account info, findWhoIndex matches this entry by schedule id.
     */
    public static Who createWhoFromSchedule(Schedule schedule) {
        return new Who(schedule.getType(), schedule.getId(), null,
                0, schedule.getInterval(), 0, schedule.getNetworkType(), schedule.getNetworkPinning());
    }

    /**
     * Ids of 100000 and above are looked up as accounts and smaller ids as schedules, and nextSync
     * is set to now. Returns null when nothing is found or the database throws.
     */
    private Who createWhoFromId(int id, int backoffCount) {
        if (id >= 100000) {
            AccountHelper helper = new AccountHelper(this);
            Account account = helper.getAccountById(id);

            if (account != null) {
                SyncAccountSettings settings = helper.getSettings(account);
                return new Who(Schedule.TYPE.CALDAV, id, account.name, System.currentTimeMillis(), settings.getInterval(), backoffCount,
                        settings.getNetworkType(), settings.getNetworkPinning());
            }
        } else {
            try {
                Database db = Database.getInstance(this);

                Schedule schedule = db.getSchedule((long) id, false);

                if (schedule != null) {
                    return new Who(schedule.getType(), id, null, System.currentTimeMillis(), schedule.getInterval(), backoffCount,
                            schedule.getNetworkType(), schedule.getNetworkPinning());
                }
            } catch (Exception e) {
            }
        }

        return null;
    }

    /**
     * Runs only when the network type is still null. It fills the type and pinned networks from
     * the account or the schedule, and leaves the Who unchanged when neither exists or the lookup
     * fails.
     */
    private void fillNetworkSettings(Who who) {
        if (who.getNetworkType() == null) {
            if (!TextUtils.isEmpty(who.getAccountInfo())) {
                AccountHelper helper = new AccountHelper(this);
                Account account = helper.getAccountByName(who.getAccountInfo());

                if (account == null) {
                    return;
                }

                SyncAccountSettings settings = helper.getSettings(account);

                who.setNetworkType(settings.getNetworkType());
                who.setBssid(settings.getNetworkPinning());
            } else {
                try {
                    Database db = Database.getInstance(this);
                    Schedule schedule = db.getSchedule(who.getScheduleId(), false);

                    if (schedule == null) {
                        return;
                    }

                    who.setNetworkType(schedule.getNetworkType());
                    who.setBssid(schedule.getNetworkPinning());
                } catch (Exception e) {
                }
            }
        }
    }

}
