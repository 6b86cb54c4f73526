/*
 * Deletes calendar events, either a given list of event ids through the static purgeEvents or a
 * whole calendar through the task path that ends in purgeCalendar. Both paths log the start, take
 * the "PURGE" lock through LockHelper and choose an AccountProvider wrapper for local calendars or
 * the plain provider for others. Each then notifies CalendarManager, logs the result and cancels
 * the lock refresher in finally. The task path reports success via onSuccessWithResult, which
 * shows the deleted count, and failure via onErrorWithResult, which logs it; onError stays empty
 * so errors take only the parameter-aware route.
 */
package app.calendar.task;

import android.content.ContentProviderOperation;
import android.content.Context;

import androidx.fragment.app.Fragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import app.provider.proxy.AccountProvider;
import app.provider.proxy.BaseProvider;
import app.resources.ResourceIds;
import app.support.DialogFactory;
import app.tags.TagHandler;
import app.ui.loading.LoadingErrorView;

import calendar.manager.CalendarManager;

import progress.CountingSink;

import query.QueryBuilder;

import tk.beldavio.ical.exceptions.CalendarNotFoundException;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.Event;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.InsertProcessor;
import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.ical.processor.ProcessLogger;
import tk.beldavio.ical.tools.Success;
import tk.beldavio.ical.tools.interprocessexclusion.LockHelper;
import tk.beldavio.ical.tools.interprocessexclusion.LockRefresher;

public class PurgeEventsTask extends ProcessingTask {


    /**
     * Just executes the purge. Does not care about any messages or notifications
     */
    public static Success purgeEvents(Context context, AndroidCalendar calendar, List<Long> eventsToPurge,
                                      CountingProcessListener listener) {
        // A null or empty id list returns an empty Success at once, with no logging and no lock.
        Success success = new Success();

        if (eventsToPurge == null || eventsToPurge.size() == 0) {
            return success;
        }

        LockRefresher refresher = null;
        try {
            ProcessLogger.logStart(ProcessLogger.PROCESSTYPE.PURGE, null, calendar);

            // If acquiring the lock throws, the catch logs the failure and the finally sees a null
            // refresher.
            refresher = LockHelper.acquireLockWithListener("PURGE", context, calendar, listener);

            BaseProvider provider;

            if (calendar.isLocalCalendar()) {
                BaseProvider baseProvider = BaseProvider.forResolver(context);
                provider = new AccountProvider(baseProvider, calendar);
            }
            else {
                provider = BaseProvider.forResolver(context);
            }


            ArrayList<ContentProviderOperation> operations = new ArrayList<>();

            // One delete operation per id, all sent in a single batch below.
            for (long eventId : eventsToPurge) {
                QueryBuilder builder = new QueryBuilder(Event.CONTENT_URI, eventId);

                ContentProviderOperation team = builder.build().toDeleteOperation(provider);

                operations.add(team);
            }

            // The array is read as successes at index 0, the overall count at 1 and failures at 2;
            // e.g. [4, 5, 1] gives overallCount 5 with 4 successful and 1 failed deletion.
            int[] result = provider.countBatchResults(AndroidCalendar.AUTHORITY, operations);
            CalendarManager.notifyChanged(context);

            success.overallCount = result[1];
            success.addProgress(ProcessListener.TYPE.EVENT, ProcessListener.OPERATION.DELETE,
                    ProcessListener.STATE.SUCCESS, result[0]);
            success.addProgress(ProcessListener.TYPE.EVENT, ProcessListener.OPERATION.DELETE,
                    ProcessListener.STATE.FAILED, result[2]);
            ProcessLogger.logFinished(ProcessLogger.PROCESSTYPE.PURGE, null, calendar.getId(), success);

        }
        catch (Exception e) {

            // Logs with the partial Success and rethrows the original exception unchanged; the
            // outer throw only ends this path, since sneakyThrow never returns.
            ProcessLogger.logFailure(ProcessLogger.PROCESSTYPE.PURGE, null, e, success,
                    calendar.getId());
            throw sneakyThrow(e);
        }
        finally {
            if (refresher != null)
                refresher.cancel();
        }

        return success;
    }

    /**
     * Calls super.onError because this class's own onError does nothing.
     */
    protected void logPurgeError(Exception e, Serializable param) {
        ProcessLogger.logFailure(ProcessLogger.PROCESSTYPE.PURGE, null, e, listener != null ? listener.getSuccess() : null,
                toCalendar(param).getId());
        super.onError(e);
    }

    /**
     * Reads the deleted count from the listener field, which purgeCalendar sets on the task path.
     */
    protected void showPurgeResult(Void result, Serializable param) {
        super.onSuccessWithResult(result, param);

        DialogFactory.showInfoText(getContext().getString(ResourceIds.purge_deleted_count,
                listener.getSuccess().getProgress(ProcessListener.TYPE.EVENT, ProcessListener.OPERATION.DELETE,
                        ProcessListener.STATE.SUCCESS)),
                getContext());
    }

    public PurgeEventsTask(Fragment fragment, LoadingErrorView errorView) {
        super(fragment, errorView);
    }

    public static AndroidCalendar toCalendar(Serializable o) {
        return (AndroidCalendar) o;
    }

    public static Serializable asSerializable(AndroidCalendar calendar) {
        return calendar;
    }

    @Override
    protected boolean hasSuccessMessage() {
        return true;
    }

    /**
     * A null parameter throws CalendarNotFoundException before logging or locking; other
     * exceptions are not caught here and reach onErrorWithResult, while the finally still cancels
     * the refresher.
     */
    public Void purgeCalendar(Context context, CountingProcessListener listener,
                              Serializable parameter) throws CalendarNotFoundException {
        AndroidCalendar calendar = toCalendar(parameter);

        if (calendar == null) {
            throw new CalendarNotFoundException();
        }

        LockRefresher refresher = null;
        try {
            ProcessLogger.logStart(ProcessLogger.PROCESSTYPE.PURGE, null, calendar);

            BaseProvider provider;
            if (calendar.isLocalCalendar()) {
                BaseProvider baseProvider = BaseProvider.forResolver(getActivity());
                provider = new AccountProvider(baseProvider, calendar);
            }
            else {
                provider = BaseProvider.forResolver(getActivity());
            }

            // A given listener must be a CountingSink for the cast; it only gets a progress title,
            // and the steps below keep using this.listener.
            if (listener == null) {
                this.listener = new CountingProcessListener(this);
            }
            else {
                ((CountingSink) listener).setProgressTitle(context.getString(ResourceIds.purge_progress_format, calendar.getDisplayName()),
                        ResourceIds.purge_progress);
            }

            // The lock is taken only after the listener field is set, because it is passed that
            // listener.
            refresher = LockHelper.acquireLockWithListener("PURGE", context, calendar, this.listener);
            this.listener.onStart();
            // Deletes the calendar's events through the chosen provider, counting progress in
            // this.listener, with a TagHandler built for this calendar and provider.
            InsertProcessor.deleteCalendarEvents(toCalendar(parameter), provider, this.listener, TagHandler.create
                    (null, calendar, provider, context));
            CalendarManager.notifyChanged(context);
            ProcessLogger.logFinished(ProcessLogger.PROCESSTYPE.PURGE, null, calendar.getId(),
                    this.listener.getSuccess());
        }
        finally {
            if (refresher != null)
                refresher.cancel();
        }

        // The result type is Void; the deleted count is read from the listener instead.
        return null;
    }

    /**
     * Background entry: uses the task context and a null listener, so purgeCalendar creates its
     * own.
     */
    protected Void runPurge(Serializable parameter) throws CalendarNotFoundException {
        return purgeCalendar(getContext(), null, parameter);
    }

    @Override
    public final Class getTaskClass() {
        return PurgeEventsTask.class;
    }

    @Override
    public Object executeTask(Context context,
                              CountingProcessListener listener,
                              Object parameter) throws CalendarNotFoundException {
        return purgeCalendar(context, listener, (Serializable) parameter);
    }

    @Override
    protected Object doInBackground(Object param) throws CalendarNotFoundException {
        return runPurge((Serializable) param);
    }

    /**
     * Does nothing. Errors are handled through {@link #onErrorWithResult(Exception, Object)}
     */
    @Override
    protected void onError(Exception e) {

    }

    @Override
    protected void onErrorWithResult(Exception e, Object param) {
        logPurgeError(e, (Serializable) param);
    }

    @Override
    protected void onSuccessWithResult(Object result, Object param) {
        showPurgeResult((Void) result, (Serializable) param);
    }

    /**
     * Rethrows the given throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is unchecked, so a
        // checked exception passes through unchanged without being declared.
        throw (T) thrown;
    }
}
