/*
 * Streams parsed VEvents from a loader thread to a consumer, one at a time. load runs the cached
 * calendar loader on a new thread with this object as listener. onElementParsed puts each event
 * into currentEvent and blocks until next takes it, while hasNext and next block until an event,
 * an error or the end arrives. The hand-off fields change under this object's monitor, followed by
 * notifyAll, and loader errors reach the consumer wrapped in NestedRuntimeException.
 */
package app.calendar.importer;

import android.content.ContentValues;
import android.content.Context;

import java.util.Iterator;

import net.fortuna.ical4j.data.ElementParsedListener;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.component.VEvent;

import app.calendar.task.CalendarLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.ical.exceptions.NestedRuntimeException;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor._import.ImportConfiguration;

public class StreamingEventIterator extends ImportContext implements ElementParsedListener, Iterator {
    private static final Logger LOG = LoggerFactory.getLogger("tk.beldavio.ical.processor._import.StreamingImportContext");

    private Context context;

    private ImportConfiguration importConfig;

    /**
     * Single-slot buffer that is non-null while an event waits for the consumer; onElementParsed
     * sets it and next clears it.
     */
    private VEvent currentEvent;

    private Exception streamError;

    private CountingProcessListener progressListener;

    /**
     * Set by reset, by onFinished or when the loader thread ends; once it is true, every wait loop
     * in this class exits.
     */
    private boolean finished = false;

    private boolean continueOnError;

    private CredentialInputAdapter credentials;


    public StreamingEventIterator(Context context, CredentialInputAdapter adapter, CountingProcessListener progressListener, ImportConfiguration importConfig) {
        super(null);
        this.importConfig = importConfig;
        this.credentials = adapter;
        this.progressListener = progressListener;
        this.context = context;

        continueOnError = importConfig.getUseErrorRecovery();
    }

    private synchronized void notifyWaiters(){
        notifyAll();
    }

    /**
     * Marks the stream as finished and wakes up all waiting threads.
     */
    @Override
    public synchronized void reset() {
        finished = true;
        notifyAll();
    }

    @Override
    public void load() {
        // Runs on its own thread because onElementParsed blocks its caller until next takes the
        // event, so parsing cannot share the consumer's thread.
        new Thread(){
            @Override
            public void run(){
                LOG.debug("Starting loading stream...");
                try {
                    CalendarLoader.clearCache();

                    CalendarLoader.loadCalendarCached(context, credentials, importConfig, StreamingEventIterator.this);
                } catch (Exception e) {
                    synchronized (StreamingEventIterator.this) {
                        streamError = e;
                    }
                }
                synchronized (StreamingEventIterator.this) {
                    // Set even after a failure so that waiters stop waiting; the stored error then
                    // surfaces from hasNext or next.
                    finished = true;
                }

                notifyWaiters();

                LOG.debug("Loading stream finished...");
            }
        }.start();
    }

    @Override
    public void handleException(Exception e) throws Exception{
        // With error recovery on, the error is shown through the progress listener and the import
        // goes on; otherwise it propagates to the caller.
        if (continueOnError){
            progressListener.showException(this.context, e);
        }
        else{
            throw e;
        }
    }

    @Override
    public synchronized boolean hasNext() {
        try {
            while (this.currentEvent == null && this.streamError == null && !this.finished){
                wait();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // Release a parser blocked in onElementParsed before giving up.
            reset();
            throw new NestedRuntimeException(e);
        }
        if (streamError != null){
            throw new NestedRuntimeException(streamError);
        }
        // True only when an event is waiting. For example, after a normal end with the slot empty,
        // finished is true and this returns false.
        return this.currentEvent != null;
    }

    @Override
    public synchronized boolean onElementParsed(Calendar calendar, VEvent event) {
        if (this.progressListener != null) {
            this.progressListener.getSuccess().overallCount++;
        }

        // Hand the event over and block until the consumer has taken it.
        this.currentEvent = event;
        notifyAll();
        try {
            // Also stops once finished is set, so reset or onFinished releases the parser when no
            // consumer takes the event.
            while (this.currentEvent != null && !finished){
                wait();
            }
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public synchronized void onFinished(Exception e) {
        this.finished = true;
        // A null e leaves streamError null, so the stream ends without an error.
        this.streamError = e;
        notifyAll();
    }

    @Override
    public synchronized VEvent next() {
        try {
            try {
                while (this.currentEvent == null && this.streamError == null && !this.finished) {
                    this.wait();
                }
            } catch (Exception e) {
            }
            if (this.streamError != null){
                throw new NestedRuntimeException(this.streamError);
            }
            return this.currentEvent;
        } finally {
            // The return value is taken before this runs; clearing the slot and notifying wakes
            // the parser blocked in onElementParsed, even when an error is thrown.
            this.currentEvent = null;
            notifyAll();
        }

    }

    @Override
    public void register(long calendarId, ContentValues contentValues, VEvent component) {
        super.register(calendarId, contentValues, component);
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public Iterable getEvents() {
        // Each call returns this same iterator, so the events can be walked only once.
        return new Iterable(){
            @Override
            public Iterator iterator() {
                return StreamingEventIterator.this;
            }
        };
    }

    @Override
    public void remove() {
        // Can not remove events here
    }

    @Override
    public boolean shouldCancel() {
        if (finished){
            return true;
        }
        if (this.progressListener != null) {
            return this.progressListener.shouldCancel();
        }
        return false;
    }
}
