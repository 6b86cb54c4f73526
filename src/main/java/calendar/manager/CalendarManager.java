/*
 * Loads the device's calendar list on a background thread and delivers it through a Handler bound
 * to the thread that called register, keeping the last result cached. Reloads are triggered by
 * register, by activity starts after a pause, by a CHANGE_ACTION broadcast or by notifyChanged,
 * and each goes through checkPermissionAndLoad, which marks the state dirty. startLoadingIfDirty
 * allows one load at a time, and deliverCalendars starts another load instead of notifying when a
 * new change arrived meanwhile. One-shot callers wait on a pending stack, while listeners added
 * with addListener hear every delivery. A reference count kept by register and unregister decides
 * when the receiver is dropped and the singleton cleared.
 */
package calendar.manager;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import app.resources.ResourceIds;

import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.model.models.AndroidCalendar;

import app.support.CalendarUris;
import app.support.CalendarTools;
import app.ui2.AppConstants;
import app.ui.loading.LoadingErrorView;
import app.tasks.ContinueCondition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps and manages calendars
 */
public class CalendarManager {

    private static final Logger LOG = LoggerFactory.getLogger("tk.beldavio.ical.tools.calendar.CalendarManager");
    /**
     * Intent action that notifyChanged broadcasts when no instance exists and that
     * CalendarChangeReceiver listens for to trigger a reload.
     */
    public static String CHANGE_ACTION = "calendarmanagerbroadcastnotifychange";
    private static CalendarManager sInstance;

    /**
     * One-shot listeners waiting for the next delivery; they are popped last-in first-out and
     * dropped once called, and they stay queued when a delivery is skipped or a load fails.
     */
    private Stack pendingListeners = new Stack();

    /**
     * Listeners called on every delivery; guarded by the list's own monitor rather than the
     * manager's, and copied before iterating so a callback can add or remove listeners.
     */
    private final List listeners = new ArrayList();

    /**
     * Last delivered list; null until the first delivery, which requestCalendars takes as the
     * signal that a load is needed.
     */
    private List calendars;
    /**
     * True from starting the load thread until the result is posted back or loading throws; while
     * set, no second load starts.
     */
    private boolean loading;
    private Context context;
    private Handler handler;
    /**
     * Set when a reload is wanted; a load that finishes while it is set again is stored but not
     * announced, and a fresh load starts.
     */
    private boolean dirty;
    private BroadcastReceiver receiver;
    /**
     * Number of register calls not yet matched by unregister; only the first one performs setup.
     */
    private int refCount = 0;
    /**
     * Time of the last activity stop, or of setup; static, so a newly built instance keeps it.
     */
    private static long lastBackgroundTime = 0;
    private int activityCount = 0;
    /**
     * Read once per instance; the legacy flag comes from preferences, while the sync-events reset
     * starts out false.
     */
    private boolean needsLegacyMigration;
    private boolean needsSyncEventsMigration;

    public interface CalendarListener {
        public void onCalendarsLoaded(List<AndroidCalendar> aCalendars);
    }

    /**
     * The context is used only to read the migration preference; the context used for loading and
     * receivers is set later by register, so register must run before any load.
     */
    private CalendarManager(Context aContext) {
        needsLegacyMigration = !PreferencesGen.getInstance(aContext).isLocalAccountsMigrated();
        needsSyncEventsMigration = false;
    }

    /**
     * Rewrites one calendar's account name and type to the local account type through a
     * sync-adapter URI for that calendar id; the log shows the number of updated rows, and a
     * failure is logged and swallowed so the remaining calendars are still converted.
     */
    private void convertLegacyCalendar(AndroidCalendar aCalendar, Context context) {
        try {
            ContentValues newValues = new ContentValues();
            newValues.put(AndroidCalendar.ACCOUNT_NAME, "icalimportexport");
            newValues.put(AndroidCalendar.ACCOUNT_TYPE, AndroidCalendar.ACCOUNT_TYPE_LOCAL);
            Uri contentUri = CalendarUris.appendId(AndroidCalendar.CONTENT_URI, aCalendar.getId());
            contentUri = CalendarUris.toSyncAdapterUri(contentUri, "icalimportexport", AndroidCalendar.ACCOUNT_TYPE_LOCAL);

            LOG.info("Converted old legacy calendar {}: {}", aCalendar.getDisplayName(), context.getContentResolver().update(contentUri, newValues, null, null));
        } catch (Exception ignored) {
            LOG.error("Conversion of legacy calendar failed.");
        }
    }

    /**
     * Creates the singleton lazily; the context only matters on creation, and once unregister
     * clears the instance the next call builds a fresh one.
     */
    public static CalendarManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CalendarManager(context);
        }
        return sInstance;
    }

    /**
     * Runs on the handler's thread. The list is stored even when dirty, but listeners are called
     * only if no newer change was requested; otherwise they stay pending and a new load starts.
     * Pending listeners are called before a snapshot of the persistent ones.
     */
    private synchronized void deliverCalendars(List aCalendars) {
        calendars = aCalendars;

        if (!dirty) {
            while (pendingListeners.size() > 0) {
                CalendarListener listener = (CalendarListener) pendingListeners.pop();
                listener.onCalendarsLoaded(aCalendars);
            }

            List<CalendarListener> snapshot;
            synchronized (listeners) {
                snapshot = new ArrayList<CalendarListener>((List<CalendarListener>) listeners);
            }
            for (CalendarListener next : snapshot) {
                next.onCalendarsLoaded(aCalendars);
            }
        } else {
            startLoadingIfDirty();
        }
    }

    /**
     * Runs on the load thread after the list is read; the provider updates it makes are not
     * reflected in the list objects that get delivered.
     */
    private void migrateCalendars(List<AndroidCalendar> calendars) {
        if (needsLegacyMigration) {
            migrateLegacyAccounts(calendars);
        }

        if (needsSyncEventsMigration) {
            resetSyncEvents(calendars);
        }
    }

    /**
     * Runs on the load thread and posts the result to the handler, so loading is cleared and
     * listeners are called on the handler's thread. A null list is replaced by an empty one. If
     * loading or migration throws, loading is cleared but nothing is delivered, so pending
     * listeners wait for a later successful load.
     */
    private void loadCalendars() {
        try {
            final List<AndroidCalendar> cals = CalendarTools.loadAllCalendars(context);
            migrateCalendars(cals);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loading = false;

                    List loadedList;
                    if (cals == null) {
                        LOG.error("Calendar list was null.");
                        loadedList = new ArrayList();
                    } else {
                        LOG.debug("Loaded calendars: {}", cals.size());
                        loadedList = cals;
                    }
                    deliverCalendars(loadedList);
                }
            });
        } catch (Exception e) {
            synchronized (this) {
                loading = false;
            }
            LOG.error("Calendarloading failed.", e);
        }
    }

    /**
     * Skipped entirely when USE_ICAL_INSTEAD_OF_LOCAL is set. The migrated flag is saved only if
     * the loop completes; an exception such as a null account type leaves it unset, so migration
     * is attempted again on later loads.
     */
    private void migrateLegacyAccounts(List<AndroidCalendar> origCals) {
        if (AndroidCalendar.USE_ICAL_INSTEAD_OF_LOCAL) {
            return;
        }
        try {
            for (AndroidCalendar cal : origCals) {
                if (cal.getAccountType().equals(AppConstants.localAuthority)) {
                    if (cal.getAccountName().equals("icalimportexport")) {
                        LOG.info("Converting old legacy calendar: {} to use local type.", cal.getDisplayName());
                        convertLegacyCalendar(cal, context);
                    }
                }
            }
            PreferencesGen.getInstance(context).setLocalAccountsMigrated();
        } catch (Exception e) {
            LOG.error("No calendar check was possible.");
        }
    }

    /**
     * For each calendar of a local ical account, clears SYNC_EVENTS and DIRTY through an
     * account-scoped sync-adapter URI; success means exactly one row changed. The preference is
     * saved outside the try, so it is set even when an update throws.
     */
    private void resetSyncEvents(List<AndroidCalendar> origCals) {
        try {
            for (AndroidCalendar cal : origCals) {
                if (AndroidCalendar.isLocalIcalAccount(cal.getAccountName(), cal.getAccountType())) {
                    Uri contentUri = CalendarUris.toSyncAdapterUri(AndroidCalendar.CONTENT_URI, cal.getAccountName(), cal.getAccountType());

                    ContentValues newValues = new ContentValues();
                    newValues.put(AndroidCalendar.SYNC_EVENTS, 0);
                    newValues.put(AndroidCalendar.DIRTY, 0);
                    boolean success = 1 == context.getContentResolver().update(CalendarUris.appendId(contentUri, cal.getId()), newValues, null, null);
                    LOG.info("Setting sync_events to 0 on: {} -> {}", cal.getDisplayName(), success);
                }
            }

        } catch (Exception e) {
            LOG.error("Migrating calendars sync_events to 0 failed.", e);
        }

        PreferencesGen.getInstance(context).setLocalAccountsSyncEventsMigrated();
    }

    /**
     * With a live instance the reload happens directly and errors are only logged; without one,
     * CHANGE_ACTION is broadcast so any registered receiver reloads. Being static synchronized, it
     * locks the class, not the instance.
     */
    public synchronized static void notifyChanged(Context context) {
        if (sInstance != null) {
            LOG.debug("Directly notifiying calendar manager.");
            try {
                sInstance.checkPermissionAndLoad();
            } catch (Throwable t) {
                LOG.error("Manager loading failed…", t);
            }
        } else {
            LOG.debug("Sending broadcast.");
            context.sendBroadcast(new Intent(CHANGE_ACTION));
        }
    }

    /**
     * Without WRITE_CALENDAR nothing is marked dirty or loaded, so a listener queued by
     * requestCalendars stays pending until a later call finds the permission granted.
     */
    private synchronized void checkPermissionAndLoad() {
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            dirty = true;
            startLoadingIfDirty();
        } else {
            LOG.error("No permission to calendars…");
        }
    }

    /**
     * Dirty is cleared before the thread starts, so a change arriving during the load sets it
     * again and deliverCalendars sees it.
     */
    private synchronized void startLoadingIfDirty() {
        if (!loading && dirty) {
            dirty = false;
            loading = true;
            new Thread() {
                @Override
                public void run() {
                    loadCalendars();
                }
            }.start();
        } else {
            LOG.debug("Not loading anything. isloading: {}, isdirty: {}",loading, dirty );
        }
    }

    /**
     * @return true if calendars are currently (re)loaded.
     */
    public synchronized boolean requestCalendars(CalendarListener listener) {
        // First request: the listener waits and a load is requested; true is returned even when
        // permission is missing and no load runs.
        if (calendars == null) {
            LOG.debug("Calendars are null… {}", calendars == null);
            pendingListeners.add(listener);
            checkPermissionAndLoad();
            return true;
        }

        if (loading) {
            LOG.debug("Currently in loading, hook will be called later.");
            pendingListeners.add(listener);
            return true;
        } else {
            LOG.debug("Returning calendars immediately.");
            // Called synchronously on the caller's thread while the manager lock is held.
            listener.onCalendarsLoaded(calendars);
            return false;
        }
    }

    /**
     * The listener is wrapped in a ListenerGate, and the loading indicator is shown only when the
     * result arrives later through the handler. With a cached list the gate has already run by the
     * time requestCalendars returns false, so no indicator appears.
     */
    public synchronized boolean requestCalendarsForView(CalendarListener listener, LoadingErrorView loadingView, ContinueCondition permissionCheck) {
        if (requestCalendars(new ListenerGate(loadingView, listener, permissionCheck))){
            loadingView.showLoadingRes(ResourceIds.loadingCalendars);
            return true;
        } else {
            return false;
        }
    }

    public void addListener(CalendarListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Only the first registration sets up: it keeps the application context rather than the
     * caller's, binds the Handler to the calling thread's looper (so that thread needs one),
     * restarts the background timer, requests a load and registers the change receiver.
     */
    public synchronized void register(Context context) {
        refCount++;
        if (refCount <= 1) {
            LOG.debug("Calendarmanager set up.");
            this.context = context.getApplicationContext();
            handler = new Handler();
            lastBackgroundTime = System.currentTimeMillis();
            checkPermissionAndLoad();
            receiver = new CalendarChangeReceiver();
            this.context.registerReceiver(receiver, new IntentFilter(CHANGE_ACTION));
        }
    }

    public synchronized void release() {
        unregister(false);
    }

    /**
     * Decrements the count; at zero, or when forced, unregisters the receiver (ignoring errors
     * from that) and drops the singleton so getInstance builds a new one. A forced call does not
     * reset refCount.
     */
    public synchronized void unregister(boolean force) {
        refCount--;
        if (refCount == 0 || force) {
            LOG.debug("Calendarmanager destroyed. Forced: {}", force);
            if (receiver != null) {
                try {
                    context.unregisterReceiver(receiver);
                } catch (Exception ignored) {
                }
                receiver = null;
            }
            sInstance = null;
        }
    }


    /**
     * Pairs with onActivityStarted; the stop time is what the next start compares against.
     */
    public synchronized void onActivityStopped() {
        activityCount--;
        lastBackgroundTime = System.currentTimeMillis();
    }

    /**
     * Reloads only when the count goes from zero to one after a long enough pause: stopped at
     * 10,000 ms and started at 12,000 ms gives 2,000 and no reload; started at 14,000 ms gives
     * 4,000 and a reload.
     */
    public synchronized void onActivityStarted() {
        if (activityCount == 0) {
            // reload only if the app was in background for more than 3 seconds
            long now = System.currentTimeMillis();
            if (now - lastBackgroundTime > 3000) {
                LOG.debug("Activity comming from background.");
                checkPermissionAndLoad();
            }
        }
        activityCount++;

    }

    /**
     * Handles CHANGE_ACTION on the registered application context and runs the same
     * permission-checked reload.
     */
    private class CalendarChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LOG.debug("Received calendar change.");
            checkPermissionAndLoad();
        }

    }

    public void removeListener(CalendarListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Wraps a view's listener: on delivery, the view reset and the callback happen only if the
     * permission check still allows continuing; otherwise the result is dropped and the view is
     * left as is.
     */
    private class ListenerGate implements CalendarListener {

        public LoadingErrorView controller;
        public CalendarListener listener;

        public ListenerGate(LoadingErrorView controller, CalendarListener listener, ContinueCondition check) {
            this.controller = controller;
            this.listener = listener;
            permissionCheck = check;
        }

        private ContinueCondition permissionCheck;

        @Override
        public void onCalendarsLoaded(List aCalendars) {
            if (permissionCheck.canContinue()) {
                controller.reset();
                listener.onCalendarsLoaded(aCalendars);
            }
        }

    }


    /**
     * Returns the current singleton without creating one; null before getInstance or after
     * unregister clears it.
     */
    public static CalendarManager peekInstance() {
        return sInstance;
    }


}
