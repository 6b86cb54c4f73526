/*
 * Holds the shared state of a sync task for subclasses: context, provider handle, CalDAV client,
 * account settings, the calendar being worked on and three CountingProcessListener slots. The main
 * listener collects results across the whole task. A phase opens a fresh active listener with
 * startActiveListener, merges it into main with mergeListeners and drops it with
 * clearActiveListener. The sync listener comes from the subclass through createSyncListener.
 */
package tk.beldavio.ical.sync;

import android.content.Context;

import app.provider.proxy.BaseProvider;
import app.signal.SignalBroadcaster;

import de.ralrenor.sardine.impl.CalDavSardineImpl;

import tk.beldavio.ical.model.SyncAccountSettings;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor.CountingProcessListener;

public abstract class SyncTaskBase {
    private SignalBroadcaster callbacks;

    private AndroidCalendar calendar;

    private CalDavSardineImpl sardine;
    private CountingProcessListener mainListener;
    private CountingProcessListener activeListener;
    private CountingProcessListener syncListener;
    private BaseProvider authHandle;
    private Context context;
    private SyncAccountSettings settings;
    private boolean needsUpdate;

    public SyncTaskBase(SignalBroadcaster callbacks, Context context, BaseProvider authHandle, CalDavSardineImpl sardine, SyncAccountSettings settings) {
        this.authHandle = authHandle;
        this.context = context;
        this.sardine = sardine;
        this.mainListener = new CountingProcessListener();
        // createSyncListener runs inside this constructor, before callbacks and settings are
        // assigned and before subclass field initializers run, so it must not depend on them.
        this.syncListener = createSyncListener();
        this.callbacks = callbacks;
        this.settings = settings;
    }

    /**
     * Outside a phase this returns a new throwaway listener on each call, so counts recorded on it
     * are never merged into main.
     */
    public CountingProcessListener getActiveListener() {
        return activeListener == null ? new CountingProcessListener() : activeListener;
    }

    /**
     * Resets the sync listener's events and success counts while keeping the same object.
     */
    protected void clearListeners() {
        syncListener.clear();
        syncListener.resetSuccess();
    }

    protected abstract CountingProcessListener createSyncListener();

    public AndroidCalendar getCalendar() {
        return calendar;
    }

    public SignalBroadcaster getCallbacks() {
        return callbacks;
    }

    public Context getContext() {
        return context;
    }

    public CalDavSardineImpl getSardine() {
        return sardine;
    }

    public CountingProcessListener getMainListener() {
        return mainListener;
    }

    public BaseProvider getAuthHandle() {
        return authHandle;
    }

    public SyncAccountSettings getSettings() {
        return settings;
    }

    public CountingProcessListener getSyncListener() {
        return syncListener;
    }

    public boolean hasChanges() {
        return needsUpdate;
    }

    public void clearActiveListener() {
        activeListener = null;
    }

    public void startActiveListener() {
        activeListener = new CountingProcessListener();
    }

    /**
     * Sets the flag that hasChanges reports.
     */
    public void setCollectResults(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
    }

    protected void setCalendar(AndroidCalendar calendar) {
        this.calendar = calendar;
    }

    /**
     * Needs a prior startActiveListener, since it merges whatever the active slot holds.
     */
    public void mergeListeners() {
        mainListener.mergeFrom(activeListener);
    }
}
