/*
 * Deletes one Android calendar in the background while holding an interprocess lock on it. It then
 * reports the outcome in an info dialog chosen by the returned count.
 */
package app.calendar.task;

import android.app.Activity;

import app.resources.ResourceIds;

import app.support.CalendarTools;
import app.support.DialogFactory;

import app.ui.loading.LoadingErrorView;

import tk.beldavio.ical.exceptions.ProcessingCancelledException;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tools.interprocessexclusion.LockHelper;
import tk.beldavio.ical.tools.interprocessexclusion.LockRefresher;

public abstract class DeleteCalendarTask extends DialogTask {

    /**
     * The lock is taken before deleting and released in finally even when deletion throws; if
     * acquiring fails, locker stays null and nothing is cancelled. Returns the count from
     * CalendarTools.deleteCalendar.
     */
    protected Integer deleteCalendar(final AndroidCalendar calendar) throws ProcessingCancelledException {
        LockRefresher locker = null;

        try {
            locker = LockHelper.acquireLock("DeleteCalendar", getContext(), calendar, this);
            this.showLoadingText(ResourceIds.deleting_calendar);
            return CalendarTools.deleteCalendar(this.getContext(), calendar);
        } finally {
            if (locker != null) {
                locker.cancel();
            }
        }
    }

    protected void showDeleteResult(final Integer result) {
        super.onSuccess(result);
        // A value of 1 or more means deleted and -1 means an error. A value of 0, or any other
        // negative value, shows the not-deleted text; for example, 0 leads to
        // calendar_not_deleted.
        if (result >= 1) {
            DialogFactory.showInfoText(this.getContext().getString(ResourceIds.calendar_deleted), this.getContext());
        } else if (result == -1) {
            DialogFactory.showInfoText(this.getContext().getString(ResourceIds.calendar_delete_error), this.getContext());
        } else {
            DialogFactory.showInfoText(this.getContext().getString(ResourceIds.calendar_not_deleted), this.getContext());
        }

    }

    public DeleteCalendarTask(final Activity activity, final LoadingErrorView loadingView) {
        super(activity, loadingView);
    }

    @Override
    protected Object doInBackground(Object params) throws ProcessingCancelledException {
        return deleteCalendar((AndroidCalendar) params);
    }
}
