package app.notifications;

import android.accounts.Account;

import tk.beldavio.ical.model.Schedule;

/**
 * The ids the app's notifications are posted and cancelled under. An account's id is its name's
 * hash, the id its sync error notification is posted under; a schedule's id is derived from the
 * schedule id, with one id for errors that belong to no schedule.
 */
public abstract class NotificationIds {

    private static final int FOREGROUND = 1;
    private static final int NO_SCHEDULE = 2;
    private static final int SCHEDULE_BASE = 1000;

    /**
     * The id of the detached processing service's foreground notification.
     */
    public static int getForeground() {
        return FOREGROUND;
    }

    public static int forSchedule(Schedule schedule) {
        if (schedule == null) {
            return NO_SCHEDULE;
        }
        return SCHEDULE_BASE + (int) schedule.getId();
    }

    public static int forAccount(Account account) {
        return account.name.hashCode();
    }

    /**
     * A schedule's run shows its progress only when notifications for all operations are on.
     */
    public static boolean shouldNotify(Schedule schedule) {
        return schedule.areAllNotificationsEnabled();
    }
}
