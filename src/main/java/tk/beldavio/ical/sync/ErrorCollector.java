/*
 * Records sync outcomes for each CalendarInfo and for the run as a whole. Each calendar gets a
 * Collector holding its export and import CountingProcessListeners and an optional exception, plus
 * there is one overall exception. The setters create Collectors lazily through
 * getOrCreateCollector, and hasFailures and hasConnectionError then scan this state. Before
 * serialization, bindContext gives each Collector a Context. writeObject passes that Context to
 * the listeners and uses it to wrap exceptions that are not SerializableException.
 */
package tk.beldavio.ical.sync;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import tk.beldavio.ical.exceptions.ExceptionToString;
import tk.beldavio.ical.exceptions.SerializableException;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.ical.processor.StatusObject;

public class ErrorCollector implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * HashMap keyed by CalendarInfo, so lookups depend on CalendarInfo's equals and hashCode; each
     * calendar has at most one Collector.
     */
    private Map<CalendarInfo, Collector> collectorMap = new HashMap<>();

    /**
     * Non-static inner class, so serializing a Collector also writes the ErrorCollector that
     * encloses it.
     */
    public class Collector implements Serializable {

        private static final long serialVersionUID = 1L;
        private CountingProcessListener exportListener;
        private CountingProcessListener importListener;
        /**
         * Both are transient: the exception is written by hand in writeObject, and the context is
         * never written.
         */
        private transient Exception exception;
        private transient Context context;

        /**
         * The context goes to both listeners before defaultWriteObject writes them. The exception
         * is then written as one extra object after the default fields. Anything that is not
         * already a SerializableException is wrapped in one first.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            if (importListener != null) {
                importListener.setContext(context);
            }
            if (exportListener != null) {
                exportListener.setContext(context);
            }
            out.defaultWriteObject();

            if (exception != null && !(exception instanceof SerializableException)) {
                out.writeObject(new SerializableException(exception, context));
            } else {
                out.writeObject(exception);

            }
            // The context is cleared after each write, so the next write passes null to the
            // listeners unless setContext is called again.
            context = null;
        }

        /**
         * Reads in the same order writeObject wrote: default fields first, then the exception. The
         * restored exception is therefore either null or a SerializableException.
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            exception = (Exception) in.readObject();

        }

        /**
         * A collector has failed if it has an exception or if either listener has FAILED or
         * QUITE_FAILED entries.
         */
        public boolean hasFailure() {
            if (exception != null) {
                return true;
            }
            if (hasFailedListener(exportListener)) {
                return true;
            }
            if (hasFailedListener(importListener)) {
                return true;
            }
            return false;
        }


        private boolean hasFailedListener(CountingProcessListener listener) {
            if (listener == null) {
                return false;
            }
            // Both failure states count. For example, 0 FAILED plus 1 QUITE_FAILED adds up to 1,
            // so the result is true.
            if (listener.getSuccess().countByState(ProcessListener.STATE.FAILED) +
                    listener.getSuccess().countByState(ProcessListener.STATE.QUITE_FAILED) > 0) {
                return true;
            }
            return false;
        }

        public CountingProcessListener getExportListener() {
            return exportListener;
        }

        public void setContext(Context context) {
            this.context = context;
        }

        public CountingProcessListener getImportListener() {
            return importListener;
        }

        public Exception getException() {
            return exception;
        }
    }

    private Exception overallException;

    /**
     * Keeps only FAILED and QUITE_FAILED entries in the listener's event collection. It uses
     * Iterator.remove so entries can be dropped while iterating.
     */
    private void removeNonFailedStatuses(CountingProcessListener listener) {
        if (listener == null) {
            return;
        }
        if (listener.getEvents() == null) {
            return;
        }
        Iterator it = listener.getEvents().iterator();
        while (it.hasNext()) {
            StatusObject statusObject = (StatusObject) it.next();
            if (statusObject.getState() != ProcessListener.STATE.FAILED &&
                    statusObject.getState() != ProcessListener.STATE.QUITE_FAILED) {
                it.remove();
            }
        }

    }

    /**
     * Creates and registers a Collector on first use, so the setters below never see a null
     * collector.
     */
    private Collector getOrCreateCollector(CalendarInfo calendar) {
        Collector collector = collectorMap.get(calendar);
        if (collector == null) {
            collector = new Collector();
            collectorMap.put(calendar, collector);
        }
        return collector;
    }

    /**
     * Returns true at the first collector whose own exception or whose import or export listener
     * reports a connection exception.
     */
    public boolean hasConnectionError() {


        if (collectorMap == null) {
            return false;
        }

        for (Collector collector : collectorMap.values()) {
            if (ExceptionToString.isConnectionException(collector.exception)) {
                return true;
            }

            if (collector.importListener != null &&
                    collector.importListener.hasConnectionException()) {
                return true;
            }
            if (collector.exportListener != null &&
                    collector.exportListener.hasConnectionException()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The overall exception is checked first. Otherwise the result is true if any single collector
     * reports a failure; an empty map gives false.
     */
    public boolean hasFailures() {
        if (overallException != null) {
            return true;
        }

        if (collectorMap == null || collectorMap.size() == 0) {
            return false;
        }
        for (Collector collector : collectorMap.values()) {
            if (collector.hasFailure()) {
                return true;
            }
        }

        return false;
    }

    public void bindContext(Context context) {
        if (overallException != null) {
            // Only an overall exception that is already a SerializableException is rewrapped with
            // the new context; any other kind is left as it is.
            if (overallException instanceof SerializableException) {
                overallException = new SerializableException(overallException, context);
            }
        }
        if (collectorMap == null) {
            return;
        }
        for (Collector collector : collectorMap.values()) {
            collector.setContext(context);
            // This changes the listeners in place. After bindContext they hold only failed
            // statuses, so success entries are gone for good.
            removeNonFailedStatuses(collector.importListener);
            removeNonFailedStatuses(collector.exportListener);
        }
    }

    /**
     * Returns the live map itself under a raw type, so callers see later changes and can modify
     * it.
     */
    public Map getCollectorMap() {
        return collectorMap;
    }

    public Exception getOverallException() {
        return overallException;
    }

    /**
     * Replaces any export listener set earlier for this calendar.
     */
    public void setExportListener(CalendarInfo calendar, CountingProcessListener listener) {
        Collector collector = getOrCreateCollector(calendar);
        collector.exportListener = listener;
    }

    /**
     * Replaces any import listener set earlier for this calendar.
     */
    public void setImportListener(CalendarInfo calendar, CountingProcessListener listener) {
        Collector collector = getOrCreateCollector(calendar);
        collector.importListener = listener;
    }

    public void setOverallException(Exception overallException) {
        this.overallException = overallException;
    }

    /**
     * Replaces any exception set earlier for this calendar; hasFailure and hasConnectionError both
     * read this field.
     */
    public void setCollectorException(CalendarInfo calendar, Exception e) {
        Collector collector = getOrCreateCollector(calendar);
        collector.exception = e;
    }
}
