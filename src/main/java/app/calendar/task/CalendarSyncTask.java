/*
 * Chains two dialog tasks for one adapter and Android calendar. A PromptedTask first checks the
 * target, and whenever it offers a retry, a CalendarWriteCheckTask is started with the same four
 * values. Subclasses learn of completion through onDone, which is called after the write check
 * reports success.
 */
package app.calendar.task;

import androidx.fragment.app.Fragment;

import app.ui.loading.LoadingErrorView;

import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.models.AndroidCalendar;

public abstract class CalendarSyncTask {
    private CredentialInputAdapter adapter;
    private Fragment fragment;
    private LoadingErrorView host;
    private AndroidCalendar calendar;

    public CalendarSyncTask(CredentialInputAdapter adapter,
                            AndroidCalendar calendar, Fragment fragment,
                            LoadingErrorView host) {
        super();
        this.fragment = fragment;
        this.host = host;
        this.adapter = adapter;
        this.calendar = calendar;

    }

    public void execute() {

        // offerRetry returns true, so when the target is missing PromptedTask leaves its own
        // success reporting to this chain.
        PromptedTask task = new PromptedTask(adapter, calendar, fragment,
                                             host) {
            @Override
            public boolean offerRetry() {
                new CalendarWriteCheckTask(CalendarSyncTask.this.adapter, CalendarSyncTask.this.calendar,
                                           CalendarSyncTask.this.fragment, CalendarSyncTask.this.host) {
                    protected void onChecked(Void value) {
                        super.onSuccess(value);
                        onDone();
                    }

                    @Override
                    protected void onSuccess(Object value) {
                        onChecked((Void) value);
                    }
                }
                        .execute();
                return true;
            }
        };
        task.execute();
    }

    public abstract void onDone();

    static LoadingErrorView getHost(CalendarSyncTask outerClass) {
        return outerClass.host;
    }

    static Fragment getFragment(CalendarSyncTask outerClass) {
        return outerClass.fragment;
    }

    static AndroidCalendar getCalendar(CalendarSyncTask outerClass) {
        return outerClass.calendar;
    }

    static CredentialInputAdapter getAdapter(CalendarSyncTask outerClass) {
        return outerClass.adapter;
    }
}
