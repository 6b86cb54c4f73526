/*
 * Base for tasks that run an EventProcessor and show its progress in the loading view. A
 * CountingProcessListener in the protected listener field, set by subclasses or through
 * setListener, keeps a Success tally. Every processor callback re-renders that tally through
 * SuccessPrinter. Only onFinish passes extra text into the message; the others pass null.
 */
package app.calendar.task;

import android.content.ContentValues;
import android.text.Spanned;

import androidx.fragment.app.Fragment;

import java.util.TimeZone;

import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Attendee;

import app.ui.loading.LoadingErrorView;

import tk.beldavio.ical.model.models.printers.SuccessPrinter;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.EventProcessor;
import tk.beldavio.ical.processor.ProcessListener;

public abstract class ProcessingTask extends DialogTask implements EventProcessor.ProcessCallback, BackgroundTask {

    /**
     * Subclasses create it when none was set; the callbacks read its Success, so it must be set
     * before processing starts.
     */
    protected CountingProcessListener listener;

    /**
     * Initialized while the base part is built, so a subclass override of hasSuccessMessage must
     * return a constant and not read its own fields, which are still unset then.
     */
    private boolean verbose = hasSuccessMessage();

    protected boolean hasSuccessMessage() {
        return false;
    }

    public ProcessingTask(Fragment fragment, LoadingErrorView errorView) {
        super(fragment, errorView);
    }

    @Override
    public void setListener(CountingProcessListener listener) {
        // Links both ways: the task keeps the listener and the listener reports back to this task.
        this.listener = listener;
        listener.setListener(this);
    }

    public CountingProcessListener getListener() {
        return this.listener;
    }

    private void showResult(String successString) {
        Spanned successMessage = SuccessPrinter.getFormattedSuccess(listener.getSuccess(), getContext(), successString, verbose);

        showLoadingSpanned(successMessage);
    }

    private void showDefaultResult() {
        showResult(null);
    }

    @Override
    public void onStart() {
        // nothing to do here
    }

    /**
     * Progress callbacks ignore their arguments and only refresh the message from the accumulated
     * tally.
     */
    @Override
    public void onAlarm(ProcessListener.OPERATION operation, ProcessListener.STATE state, long localId, VAlarm alarm, ContentValues
            alarmContentValues, int alarmCount, Exception e) {
        showDefaultResult();
    }

    @Override
    public void onTimeZones(VEvent event, TimeZone primary, TimeZone alternative) {
        showDefaultResult();
    }

    @Override
    public void onAttendee(ProcessListener.OPERATION operation, ProcessListener.STATE state, long localId, Attendee org, ContentValues
            attendeeContentValues, int
                                   attendeeCount, Exception e) {
        showDefaultResult();
    }

    /**
     * The formatted error becomes the extra text of the result message.
     */
    @Override
    public void onFinish(String formattedError, boolean success, boolean withWarning) {
        showResult(formattedError);
    }

    @Override
    public void onEventRaw(ProcessListener.OPERATION operation, ProcessListener.STATE state, String uid, String summary, int count,
                           Exception e) {
        showDefaultResult();
    }

    @Override
    public void onEventResult(ProcessListener.OPERATION operation, ProcessListener.STATE state, long localId, VEvent event, ContentValues contentValues, int eventCount, Exception e) {
        showDefaultResult();
    }
}
