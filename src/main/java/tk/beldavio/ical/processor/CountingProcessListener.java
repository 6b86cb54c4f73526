/*
 * Records the outcome of every event, attendee and alarm that an event processor reports, adds
 * each one to a Success tally, and passes the callback on to an optional listener. Event results
 * with a nonzero id are indexed by id, so that later attendee and alarm callbacks for that id
 * attach to the event's status object. The whole record can be saved as gzip-compressed Java
 * serialization under the cache directory, keyed by schedule id and job id, and read back with
 * load. The id index, listener, delegate and context are transient: readObject rebuilds the index,
 * and the others stay null until they are set again.
 */
package tk.beldavio.ical.processor;

import android.content.ContentValues;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import util.KeyboardUtils;

import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Attendee;

import app.calendar.importer.ImportExceptionHandler;

import app.io.IoUtils;

import tk.beldavio.ical.exceptions.ExceptionToString;
import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.processor.EventProcessor.ProcessCallback;
import tk.beldavio.ical.tools.Success;

public class CountingProcessListener implements ProcessCallback, Serializable {
    /**
     * Maps a boxed event id to that event's StatusObject. It is filled by onEventResult and
     * mergeFrom, and rebuilt by readObject after loading.
     */
    private transient Map eventObjects;
    /**
     * Every status entry in arrival order: indexed results, raw events stored with id -1, and the
     * job exception entry that persist adds with id 0. This list is what gets serialized.
     */
    private List<StatusObject<VEvent>> events;
    private long startTime;

    private long endTime;
    /**
     * Running tallies. resetSuccess replaces them and mergeFrom combines them with another
     * listener's.
     */
    private Success success = new Success();
    /**
     * The delegate only receives onTimeZones, while listener receives every other callback. Both
     * are transient, so a loaded instance forwards nothing until setListener is called.
     */
    private transient ProcessCallback delegate;
    private transient ProcessListener listener;
    private transient Context context;
    private static final long serialVersionUID = 1l;
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.processor.CountingProcessListener");

    public CountingProcessListener() {
        events = new ArrayList<StatusObject<VEvent>>();
        eventObjects = new HashMap();
        startTime = System.currentTimeMillis();
    }

    public static enum STATUSTYPE {
        IMPORT,
        EXPORT,
        GLOBAL_EXCEPTION,
    }

    /**
     * Rebuilds the transient index after default deserialization. Entries with id 0 are skipped,
     * which matches onEventResult. Raw entries stored with id -1 are indexed here under -1, and a
     * later entry with the same id replaces an earlier one.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Restore the object state.
        in.defaultReadObject();

        eventObjects = new HashMap();
        if (events != null) {
            for (StatusObject<VEvent> statusObject : events) {
                if (statusObject.getEventId() != 0) {
                    eventObjects.put(statusObject.getEventId(), statusObject);
                }
            }
        }
    }

    /**
     * The same object acts as both delegate and listener, so it receives every callback,
     * onTimeZones included.
     */
    public CountingProcessListener(ProcessCallback delegate) {
        this();
        this.delegate = delegate;
        this.listener = delegate;
    }

    /**
     * Returns false when the file is absent or cannot be deleted. For example, scheduleId 3 and
     * jobId 7 resolve to process_results/3/7, the same layout that getResultFile and persist use.
     */
    public static boolean deleteResultFile(File baseDirectory, long scheduleId, long jobId) {
        File resultFile = new File(baseDirectory, "process_results/" + scheduleId + "/" + jobId);
        return resultFile.exists() && resultFile.delete();
    }

    /**
     * Returns true whatever IoUtils.deleteDirectory manages to remove.
     */
    public static boolean deleteResultDirectory(File baseDirectory, long scheduleId) {
        IoUtils.deleteDirectory(new File(baseDirectory, "process_results/" + scheduleId + "/"));
        return true;
    }

    /**
     * Returns null when nothing was persisted for this job. Any read or cast failure deletes the
     * file and rethrows the original exception.
     */
    public static CountingProcessListener load(Context context, Job job) throws IOException, ClassNotFoundException {
        File resultFile = getResultFile(context, job);
        if (resultFile.exists()) {
            ObjectInputStream objectInputStream = null;
            FileInputStream fileInputStream = null;
            try {
                try {
                    fileInputStream = new FileInputStream(resultFile);
                    objectInputStream = new ObjectInputStream(new GZIPInputStream(fileInputStream));
                    // Deserialization runs readObject, which rebuilds the index. The listener,
                    // delegate and context are left null.
                    return (CountingProcessListener) objectInputStream.readObject();
                } finally {
                    // The file stream is also closed on its own, which covers the case where the
                    // GZIP or object stream constructor throws before objectInputStream has been
                    // assigned.
                    IoUtils.closeQuietly(objectInputStream);
                    IoUtils.closeQuietly(fileInputStream);
                }
            } catch (Exception e) {
                // A broken result file is removed so it is not read again.
                resultFile.delete();
                throw e;
            }
        } else return null;
    }

    /**
     * Hands the current context to each status object before the default fields are written, so
     * they have it while they serialize themselves.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        if (events != null) {
            for (StatusObject<VEvent> event : events) {
                event.setContext(context);
            }
        }

        out.defaultWriteObject();
        // Cleared after every write, so each save must call setContext again, as persist does.
        context = null;
    }

    public static boolean hasResults(Context context, Job job) {
        return getResultFile(context, job).exists();
    }

    public static File getResultFile(Context context, Job job) {
        return new File(context.getCacheDir(), "process_results/" + job.getScheduleId() + "/" + job.getId());
    }

    /**
     * Empties both the list and the index together so that they stay consistent. The Success
     * tallies are not touched.
     */
    public void clear() {
        events.clear();
        eventObjects.clear();
    }

    /**
     * Only the top-level entries in events are updated here.
     */
    public void updateDirection(StatusObject.DIRECTION direction) {
        List list = getEvents();
        if (list != null) {
            for (StatusObject event : (List<StatusObject>) list) {
                event.setDirection(direction);
            }
        }
    }

    /**
     * Passing null clears both roles. A listener that is not a ProcessCallback replaces only
     * listener and keeps any earlier delegate.
     */
    public void setListener(ProcessListener listener) {
        if (listener == null) {
            this.listener = null;
            this.delegate = null;

        } else {
            this.listener = listener;

            if (listener instanceof ProcessCallback) {
                this.delegate = (ProcessCallback) listener;
            }
        }
    }

    @Override
    public void onStart() {
        if (listener != null)
            listener.onStart();
    }


    /**
     * When ContentValues are given, the VAlarm is dropped, so both the stored content and the
     * forwarded call carry only the values. An alarm is attached only if its event id was indexed
     * by onEventResult beforehand.
     */
    @Override
    public void onAlarm(final ProcessListener.OPERATION operation, final ProcessListener.STATE state, long id, VAlarm alarm, ContentValues values, int line, Exception exc) {
        if (values != null) {
            alarm = null;
        }
        // The alarm is counted before the lookup, so alarms whose event is not indexed are still
        // counted but are not attached to any event.
        recordStatus(ProcessListener.TYPE.REMINDER, operation, state, line);
        if (id == 0) {
            logger.warn("Will not find alarmmapping for eventId 0.");
        } else if (eventObjects.containsKey(id)) {
            StatusObject<VEvent> statusObject = (StatusObject<VEvent>) eventObjects.get(id);
            statusObject.addAlarm(new StatusObject<VAlarm>(line, id, new StatusContent<VAlarm>(alarm, values), operation, state, exc));
        } else
            logger.warn("Not found alarmmapping for eventId {}.", id);

        if (exc != null)
            logger.error("Alarm, Op: {}, State: {}, id: {}, exc: {}", new Object[]{operation, state, id, KeyboardUtils.getStackTraceString(exc)});
        else
            logger.trace("Alarm, Op: {}, State: {}, id: {}", new Object[]{operation, state, id});

        if (listener != null)
            listener.onAlarm(operation, state, id, alarm, values, line, exc);
    }

    /**
     * Time zone changes feed only the Success timezone pairs and the delegate. They create no
     * status entry and do not reach listener.
     */
    @Override
    public void onTimeZones(VEvent event, TimeZone oldTimeZone, TimeZone newTimeZone) {
        success.addTimezonePair(oldTimeZone, newTimeZone);

        if (delegate != null) {
            delegate.onTimeZones(event, oldTimeZone, newTimeZone);
        }
    }

    /**
     * Follows the same steps as onAlarm: values replace the attendee, the count is recorded first,
     * and the attendee is attached only to an event indexed under a nonzero id.
     */
    @Override
    public void onAttendee(final ProcessListener.OPERATION operation,
                           final ProcessListener.STATE state, long id, Attendee attendee,
                           ContentValues values, int line, Exception exc) {

        if (values != null) {
            attendee = null;
        }
        recordStatus(ProcessListener.TYPE.ATTENDEE, operation, state, line);
        if (id == 0) {
            logger.warn("Will not find attendeemapping for eventId 0.");
        } else if (eventObjects.containsKey(id)) {
            StatusObject<VEvent> statusObject = (StatusObject<VEvent>) eventObjects.get(id);
            statusObject.addAttendee(new StatusObject<Attendee>(line, id, new StatusContent<Attendee>(attendee, values), operation, state, exc));
        } else
            logger.warn("Not found attendeemapping for eventId {}.", id);


        if (exc != null)
            logger.error("Attendee, Op: {}, State: {}, id: {}, exc: {}", new Object[]{operation, state, id, KeyboardUtils.getStackTraceString(exc)});
        else
            logger.trace("Attendee, Op: {}, State: {}, id: {}", new Object[]{operation, state, id});

        if (listener != null)
            listener.onAttendee(operation, state, id, attendee, values, line, exc);
    }

    @Override
    public void onFinish(String text, boolean interactive, boolean externalCall) {
        // Only endTime is stamped here. The start time was set in the constructor.
        endTime = System.currentTimeMillis();

        if (listener != null)
            listener.onFinish(text, interactive, externalCall);
    }

    @Override
    public void onEventRaw(OPERATION operation, STATE state,
                           String href, String rawDatas, int line, Exception exception) {
        // Raw events are counted as EVENT entries in the same way as parsed results.
        recordStatus(TYPE.EVENT, operation, state, line);

        // The fixed id -1 keeps raw entries out of the live index, so attendee and alarm callbacks
        // cannot attach to them during this session.
        StatusObject statusObject = new StatusObject(line, -1, new StatusContent(
                href, rawDatas), operation, state, exception);
        events.add(statusObject);

        if (exception != null)
            logger.error("Event, Op: {}, State: {}, id: {}, exc: {}", new Object[]{operation, state, href, KeyboardUtils.getStackTraceString(exception)});
        else
            logger.trace("Event, Op: {}, State: {}, id: {}", new Object[]{operation, state, href});

        if (listener != null)
            listener.onEventRaw(operation, state, href, rawDatas, line, exception);
    }

    /**
     * Writes this listener's start and end times onto importListener, not the other way round. It
     * then takes importListener's index entries, events and tallies. Index entries with equal ids
     * from importListener replace this listener's entries, and the StatusObject instances are
     * shared rather than copied.
     */
    public void mergeFrom(CountingProcessListener importListener) {
        importListener.startTime = startTime;
        importListener.endTime = endTime;

        this.eventObjects.putAll(importListener.getEventMap());

        this.events.addAll(importListener.getEvents());
        this.success.merge(importListener.getSuccess());
    }

    /**
     * Both the list and the index keep the same StatusObject, so attendees and alarms added later
     * through the index also appear in the list entry.
     */
    @Override
    public void onEventResult(final OPERATION operation, final STATE state, long id, VEvent event, ContentValues values, int line, Exception exc) {
        if (values != null) {
            event = null;
        }

        recordStatus(TYPE.EVENT, operation, state, line);
        StatusObject<VEvent> statusObject = new StatusObject<VEvent>(line, id, new StatusContent<VEvent>(event, values), operation, state, exc);
        events.add(statusObject);
        // Id 0 is never indexed. A repeated nonzero id replaces the earlier index entry, while
        // both entries stay in the list.
        if (id != 0)
            eventObjects.put(id, statusObject);

        if (exc != null)
            logger.error("Event, Op: {}, State: {}, id: {}, exc: {}", new Object[]{operation, state, id, KeyboardUtils.getStackTraceString(exc)});
        else
            logger.trace("Event, Op: {}, State: {}, id: {}", new Object[]{operation, state, id});

        if (listener != null)
            listener.onEventResult(operation, state, id, event, values, line, exc);
    }

    /**
     * Counts only top-level entries whose exception ExceptionToString classifies as a connection
     * exception. Attached alarms and attendees are not checked.
     */
    public int countConnectionErrors() {
        if (getEvents() == null) {
            return 0;
        }

        int count = 0;
        for (StatusObject event : (List<StatusObject>) getEvents()) {
            if (ExceptionToString.isConnectionException(event.getException()))
                count++;
        }
        return count;
    }

    /**
     * Returns the first matching exception in list order, or null when there is none.
     */
    public Exception getConnectionException() {
        if (getEvents() == null) {
            return null;
        }

        for (StatusObject event : (List<StatusObject>) getEvents()) {
            if (ExceptionToString.isConnectionException(event.getException())) {
                return event.getException();
            }
        }
        return null;
    }

    @Override
    public boolean shouldCancel() {
        // With no listener attached, the process is never asked to cancel.
        if (listener != null)
            return listener.shouldCancel();

        return false;
    }

    public void persist(Context context, Job job) throws IOException {
        // Nothing is written for a job without an id or a schedule id, so load will return null
        // for that job.
        if (job.getId() == 0 || job.getScheduleId() == 0)
            return;

        if (job.getException() != null) {
            events.add(new StatusObject(1, 0, new StatusContent(job.getException()), null, null, null));

        }

        File baseDirectory = new File(context.getCacheDir(), "process_results/" + job.getScheduleId() + "/");
        // Creates process_results/<scheduleId>/ under the cache directory before the file stream
        // is opened in it.
        baseDirectory.mkdirs();

        File resultFile = new File(baseDirectory, Long.toString(job.getId()));

        logger.debug("Persisting listener…");

        ObjectOutputStream objectOutputStream = null;
        try {
            objectOutputStream = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(resultFile)));
            // The context must be set before writeObject runs, because the writeObject hook passes
            // it on and then clears it.
            setContext(context);
            objectOutputStream.writeObject(this);
        } finally {
            // Closing finishes the gzip stream. A write failure still propagates once the stream
            // is closed.
            IoUtils.closeQuietly(objectOutputStream);
            logger.debug("Persisting listener finished…");
        }

    }

    public void resetSuccess() {
        success = new Success();
    }

    /**
     * Hook for a count reported under a type name; nothing is recorded here.
     */
    public void onCount(String type, int value) {
    }

    public void setContext(Context context) {
        this.context = context;
    }

    protected void recordStatus(ProcessListener.TYPE type, ProcessListener.OPERATION operation,
                                ProcessListener.STATE state, int line) {
        success.addProgress(type, operation, state, line);
    }

    public Map getEventMap() {
        return eventObjects;
    }

    public long getStartTime() {
        return startTime;
    }

    public List getEvents() {
        return events;
    }

    public Success getSuccess() {
        return success;
    }

    public void showException(Context context, Exception e) {
        ImportExceptionHandler.showException(context, e);
    }

    public boolean hasConnectionException() {
        return getConnectionException() != null;
    }

    public void addCount(int eventCount) {
        // Raises the total that the notification subclass uses as the maximum of its progress bar.
        success.overallCount += eventCount;
    }

    /**
     * Any failure is discarded, so the caller cannot tell whether a result file was written.
     */
    public void persistQuietly(Context context, Job job) {
        try {
            persist(context, job);
        } catch (Exception ignored) {

        }
    }
}
