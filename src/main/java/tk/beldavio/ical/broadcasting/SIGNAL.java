/*
 * Enumerates the status signals of a sync or scheduled run. Each constant pairs a sync action
 * string and a schedule action string with a running flag and a string resource id for its display
 * text. fromAction maps either action string back to its constant.
 */
package tk.beldavio.ical.broadcasting;

import android.text.TextUtils;

import app.resources.ResourceIds;

public enum SIGNAL {
    STARTED("tk.beldavio.icalimportexport.SYNC_STARTED", "tk.beldavio.icalimportexport.SCHEDULE_STARTED", true, ResourceIds.signal_started),
    PROGRESS("tk.beldavio.icalimportexport.SYNC_PROGRESS", "tk.beldavio.icalimportexport.SCHEDULE_PROGRESS", true, ResourceIds.signal_running),
    FINISHED("tk.beldavio.icalimportexport.SYNC_FINISHED", "tk.beldavio.icalimportexport.SCHEDULE_FINISHED", false, ResourceIds.signal_finished),
    FAILED("tk.beldavio.icalimportexport.SYNC_FAILED", "tk.beldavio.icalimportexport.SCHEDULE_FAILED", false, ResourceIds.signal_failed),
    FAILED_NON_EXISTANT("tk.beldavio.icalimportexport.SYNC_FAILED_NON_EXISTANT", "tk.beldavio.icalimportexport.SCHEDULE_FAILED_NON_EXISTANT", false, ResourceIds.signal_failed),
    FAILED_BACKOFF("tk.beldavio.icalimportexport.SYNC_FAILED_BACKOFF", "tk.beldavio.icalimportexport.SCHEDULE_FAILED_BACKOFF", false, ResourceIds.signal_failed_backoff),
    FAILED_WRONG_NETWORK("tk.beldavio.icalimportexport.SYNC_WRONG_NETWORK", "tk.beldavio.icalimportexport.SCHEDULE_WRONG_NETWORK", false, ResourceIds.signal_wrong_network),
    /**
     * The three CHAPTER_ signals, CHAPTER_FAILED included, are flagged as running and reuse the
     * running text, while FINISHED and every FAILED signal are flagged as not running.
     */
    CHAPTER_STARTED("tk.beldavio.icalimportexport.SYNC_CHAPTER_STARTED", "tk.beldavio.icalimportexport.SCHEDULE_CHAPTER_STARTED", true, ResourceIds.signal_running),
    CHAPTER_FINISHED("tk.beldavio.icalimportexport.SYNC_CHAPTER_FINISHED", "tk.beldavio.icalimportexport.SCHEDULE_CHAPTER_FINISHED", true, ResourceIds.signal_running),
    CHAPTER_FAILED("tk.beldavio.icalimportexport.SYNC_CHAPTER_FAILED", "tk.beldavio.icalimportexport.SCHEDULE_CHAPTER_FAILED", true, ResourceIds.signal_running);

    private String signalSync;
    private String signalSchedule;

    private boolean isRunning;
    private int textRes;

    SIGNAL(String signalSync, String signalSchedule, boolean isRunning, int textRes) {
        this.signalSchedule = signalSchedule;
        this.signalSync = signalSync;
        this.isRunning = isRunning;
        this.textRes = textRes;
    }

    public String getSignalSchedule() {
        return signalSchedule;
    }

    public String getSignalSync() {
        return signalSync;
    }

    public int getTextRes() {
        return textRes;
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Scans the constants in declaration order, comparing action with both strings of each; all
     * twenty strings differ, so at most one constant matches. For example, the
     * SCHEDULE_FAILED_BACKOFF action string returns FAILED_BACKOFF, while an unknown or null
     * action returns null, which callers must handle.
     */
    public static SIGNAL fromAction(String action) {
        for (SIGNAL s : SIGNAL.values()) {
            if (TextUtils.equals(s.getSignalSchedule(), action)
                    || TextUtils.equals(s.getSignalSync(), action)) {
                return s;
            }
        }

        return null;
    }
}
