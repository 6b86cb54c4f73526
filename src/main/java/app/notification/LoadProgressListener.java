package app.notification;

import android.content.Context;

import net.fortuna.ical4j.data.ElementParsedListener;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.component.VEvent;

import app.calendar.importer.ImportExceptionHandler;
import app.resources.ResourceIds;
import app.support.Throttle;

import tk.beldavio.ical.processor.CountingProcessListener;

/**
 * Follows the loading of a calendar for a process listener: shows how many events were parsed,
 * cancels when the listener asks to, and hands parse errors to the listener when error recovery
 * is on (else they stop the loading). Every parsed event is kept in the calendar. The listener may
 * be null; then errors are shown through the context.
 */
public class LoadProgressListener implements ElementParsedListener {

    private final CountingProcessListener listener;
    private final Context context;
    private final boolean errorRecovery;
    private final Throttle throttle = new Throttle(500);
    private int eventCount;

    public LoadProgressListener(CountingProcessListener listener, Context context, boolean errorRecovery) {
        this.listener = listener;
        this.context = context;
        this.errorRecovery = errorRecovery;
    }

    @Override
    public boolean onElementParsed(Calendar calendar, VEvent event) {
        eventCount++;
        if (listener != null && throttle.tryAcquire(false)) {
            listener.onFinish(context.getString(ResourceIds.events_parsed_prefix) + " " + eventCount, true, false);
        }
        return true;
    }

    @Override
    public boolean shouldCancel() {
        return listener != null && listener.shouldCancel();
    }

    @Override
    public void handleException(Exception e) throws Exception {
        if (!errorRecovery) {
            throw e;
        }
        if (listener != null) {
            listener.showException(context, e);
        } else {
            ImportExceptionHandler.showException(context, e);
        }
    }

    @Override
    public void onFinished(Exception e) {
    }
}
