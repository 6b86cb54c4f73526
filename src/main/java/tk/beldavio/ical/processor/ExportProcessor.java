/*
 * Exports the events of one Android calendar into an iCalendar object and can write that object to
 * a destination, check it and roll older files. The export method runs everything in order: it
 * checks its inputs, optionally takes a lock, queries the event rows and converts each row into a
 * VEvent with its alarms and attendees. Every per-row outcome goes to the shared listener, which
 * also collects progress and the success summary. After the rows, generated UIDs can be written
 * back, then the calendar is finalized, written through a connection handle, verified by MD5 and
 * files are rolled. On failure the listener state is cleared and the exception rethrown; the lock,
 * cursor and onStop are always handled in finally.
 */
package tk.beldavio.ical.processor;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;

import app.digest.Md5InputStream;
import app.digest.Md5OutputStream;

import calendar.events.EventUidProperties;

import app.calendar.importer.EventImportProcessor;

import app.io.IoUtils;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.Version;

import app.progress.WriteOptions;

import app.provider.proxy.BaseProvider;

import query.QueryBuilder;

import tk.beldavio.icalimportexport.generic.R;

import app.support.CursorReader;
import app.support.FileRoller;
import app.support.VEventTools;

import tk.beldavio.ical.exceptions.CalendarNotFoundException;
import tk.beldavio.ical.exceptions.NoEventsToArchiveException;
import tk.beldavio.ical.exceptions.NoEventsToExportException;
import tk.beldavio.ical.exceptions.NoFsWritePermission;
import tk.beldavio.ical.exceptions.ProcessingCancelledException;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.connectionhandles.AbstractConnectionHandle;
import tk.beldavio.ical.model.ExportCache;
import tk.beldavio.ical.model.ExportFinalizer;
import tk.beldavio.ical.model.converter.CAlarmConverter;
import tk.beldavio.ical.model.converter.CAttendeeConverter;
import tk.beldavio.ical.model.converter.CEventConverter;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.Attendee;
import tk.beldavio.ical.model.models.Event;
import tk.beldavio.ical.model.models.Reminder;
import tk.beldavio.ical.model.models.printers.CEventPrinter;
import tk.beldavio.ical.processor._export.ExportConfiguration;
import tk.beldavio.ical.tools.interprocessexclusion.LockHelper;
import tk.beldavio.ical.tools.interprocessexclusion.LockRefresher;

import calendar.manager.ICalWriter;

/**
 * Subclasses can override onCalendarExported to act on the finished calendar before it is written
 * out.
 */
public class ExportProcessor extends ContextualProcessor
{
    private static final Logger LOG = LoggerFactory.getLogger("tk.beldavio.ical.processor.ExportProcessor");
    /**
     * Calendar to export; when it is null, export throws CalendarNotFoundException before doing
     * anything else.
     */
    private AndroidCalendar calendar;
    /**
     * Receives every success, failure and progress message, and holds the success summary that
     * rollFile, reportUpdateResults and the verification step update.
     */
    private CountingProcessListener listener;
    private BaseProvider provider;
    /**
     * Created on the first export call and reused by later calls on the same instance.
     */
    private TimeZoneRegistry timeZoneRegistry;

    /**
     * Convenience form that turns on both callbacks and the scheduler.
     */
    public ExportProcessor(Context context, BaseProvider provider, AndroidCalendar calendar, CountingProcessListener listener)
    {
        this(context, true, provider, calendar, listener, true);
    }

    /**
     * The time zone registry is not set here; export builds it when it is first needed.
     */
    public ExportProcessor(Context context, boolean callbacksEnabled, BaseProvider provider, AndroidCalendar calendar, CountingProcessListener listener, boolean schedulerEnabled)
    {
        super(context, schedulerEnabled, callbacksEnabled);
        this.calendar = calendar;
        this.listener = listener;
        this.provider = provider;
    }

    /**
     * Reports a rolling status, then stores the roller's result in the listener's success summary.
     * Any exception is logged and the rolling result reset, so a failed roll never fails an export
     * whose file was already written.
     */
    private void rollFile(final FileRoller fileRoller, AbstractConnectionHandle connectionHandle)
    {
        listener.onFinish(getContext().getString(R.string.rolling_files), true, false);

        try
        {
            listener.getSuccess().setFileRolling(fileRoller.rollFiles(connectionHandle.createDialog(getContext())));
        }
        catch (Exception e)
        {
            LOG.error("Filerolling failed…", e);
            listener.getSuccess().resetFileRolling();
        }
    }

    /**
     * Returns the event's UID, or null when none is known; export treats null as "UID must be
     * written back".
     */
    private String getEventUid(BaseProvider provider, CursorReader cursor)
    {
        String uid = null;

        // When the UID column constant is available, the UID comes straight from the cursor row.
        if (Event.UID_2445 != null)
        {
            uid = cursor.getString(Event.UID_2445);
        }
        else
        {
            // Without that column, a fallback property stored for the event id is looked up, and
            // its string is used only if it is not empty.
            String originalId = null;

            long eventId = cursor.getLong(Event._ID);
            Pair<Long, String> result = EventUidProperties.getUidFallbackProperty(provider, eventId);
            if (result != null && !TextUtils.isEmpty(result.second))
            {
                originalId = result.second;
            }

            uid = originalId;
        }

        return uid;
    }

    /**
     * Queries the reminders of one event and adds each converted VAlarm to the VEvent. A row that
     * fails to convert is reported on its own and the loop goes on. A failed query is reported
     * once, together with its exception.
     */
    private void exportAlarms(CAlarmConverter alarmConverter, VEvent vevent, long eventId)
    {
        Cursor alarmCursor = null;
        try
        {
            alarmCursor = new QueryBuilder(Reminder.CONTENT_URI)
                    .where(Reminder.EVENT_ID, eventId)
                    .columns(Reminder.REMINDER_PROJECTION)
                    .query(provider);

            while (alarmCursor.moveToNext())
            {
                try
                {
                    VAlarm alarm = alarmConverter.convert(alarmCursor);
                    vevent.getAlarms().add(alarm);
                    listener.onAlarm(ProcessListener.OPERATION.SAVE, ProcessListener.STATE.SUCCESS, eventId, alarm, null, 1, null);
                }
                catch (Exception e2)
                {
                    listener.onAlarm(ProcessListener.OPERATION.SAVE, ProcessListener.STATE.FAILED, eventId, null, null, 1, null);
                }
            }
        }
        catch (Exception ex)
        {
            LOG.error("Retrieving of valarms failed", ex);
            listener.onAlarm(ProcessListener.OPERATION.SAVE, ProcessListener.STATE.FAILED, eventId, null, null, 1, ex);
        }
        finally
        {
            IoUtils.closeQuietly(alarmCursor);
        }
    }

    /**
     * Works like exportAlarms but for attendee rows. No projection is given, so the query returns
     * all columns. Each converted attendee is added as a property of the VEvent.
     */
    private void exportAttendees(CAttendeeConverter attendeeConverter, VEvent vevent, long eventId)
    {
        Cursor attendeeCursor = null;

        try
        {
            attendeeCursor = new QueryBuilder(Attendee.CONTENT_URI)
                    .where(Attendee.EVENT_ID, eventId)
                    .query(provider);

            while (attendeeCursor.moveToNext())
            {
                try
                {
                    net.fortuna.ical4j.model.property.Attendee attendeeProp = attendeeConverter.convert(attendeeCursor);
                    vevent.getProperties().add(attendeeProp);
                    listener.onAttendee(ProcessListener.OPERATION.SAVE, ProcessListener.STATE.SUCCESS, eventId, attendeeProp, null, 1, null);
                }
                catch (Exception e2)
                {
                    listener.onAttendee(ProcessListener.OPERATION.SAVE, ProcessListener.STATE.FAILED, eventId, null, null, 1, null);
                }
            }
        }
        catch (Exception ex)
        {
            LOG.error("Retrieving of attendees failed", ex);
            listener.onAttendee(ProcessListener.OPERATION.SAVE, ProcessListener.STATE.FAILED, eventId, null, null, 1, ex);
        }
        finally
        {
            IoUtils.closeQuietly(attendeeCursor);
        }
    }

    /**
     * Stores the UIDs of exported events that had none, then sends at most one success summary and
     * one failure summary to the listener. Example for the batch path: five entries, one of which
     * throws while its operation is built, and a batch result of ids[0]=3 and ids[2]=1. That gives
     * success 3 and failures 1+1=2, so two summaries are sent.
     */
    private void reportUpdateResults(List<EventEntry> events)
    {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        try
        {
            int success = 0;
            int failures = 0;
            // With a UID column, all updates are collected and applied in one batch. Otherwise
            // each UID is stored on its own through storeManualUid.
            if (Event.UID_2445 != null)
            {
                for (EventEntry entry : events)
                {
                    try
                    {
                        // The UID is read back from the converted VEvent, not from the provider
                        // row, which had none.
                        String uid = VEventTools.getEventUid(entry.getEvent());

                        ContentProviderOperation op =
                                new QueryBuilder(Event.CONTENT_URI, entry.getId())
                                        .putString(Event.UID_2445, uid)
                                        .build().toUpdateOperation();
                        ops.add(op);

                    }
                    catch (Exception ex)
                    {
                        failures++;
                    }
                }

                // Only index 0 (successes) and index 2 (failures) of the batch counts are read
                // here.
                int[] ids = provider.countBatchResults(AndroidCalendar.AUTHORITY, ops);
                success = ids[0];
                failures += ids[2];
            }
            else
            {
                for (EventEntry entry : events)
                {
                    try
                    {
                        String uid = VEventTools.getEventUid(entry.getEvent());

                        if (EventImportProcessor.storeManualUid(provider, entry.getId(), uid))
                        {
                            success++;
                        }
                        else
                        {
                            failures++;
                        }
                    }
                    catch (Exception ex)
                    {
                        failures++;
                    }
                }
            }

            if (success > 0)
            {
                ContentValues values = new ContentValues();
                values.put(CEventPrinter.CUSTOM_PROPERTY, getContext().getString(R.string.uids_written, success));

                // The processed-events counter is reduced by one before each summary report, once
                // per summary sent.
                listener.getSuccess().overallEventsProcessed--;
                listener.onEventResult(ProcessListener.OPERATION.UPDATE, ProcessListener.STATE.SUCCESS, 0, null, values, success, null);
            }

            if (failures > 0)
            {
                ContentValues values = new ContentValues();
                values.put(CEventPrinter.CUSTOM_PROPERTY, getContext().getString(R.string.uids_not_written, failures));

                listener.getSuccess().overallEventsProcessed--;
                listener.onEventResult(ProcessListener.OPERATION.UPDATE, ProcessListener.STATE.FAILED, 0, null, values, failures, null);
            }
        }
        catch (Exception ex)
        {
            ContentValues values = new ContentValues();
            values.put(CEventPrinter.CUSTOM_PROPERTY, getContext().getString(R.string.uids_not_written, events.size()));

            listener.getSuccess().overallEventsProcessed--;
            listener.onEventResult(ProcessListener.OPERATION.UPDATE, ProcessListener.STATE.FAILED, 0, null, values, events.size(), ex);
        }
    }

    /**
     * Returns the built calendar, which holds only the product id and version when there are no
     * rows. A null cursorProvider selects the default query. Nothing is written to the destination
     * when the query returns no rows.
     */
    public Calendar export(CursorProvider cursorProvider, CredentialInputAdapter inputAdapter, boolean strictCompatibilityMode,
                           boolean skipLockSystem, ExportConfiguration settings)
    {
        Calendar c = null;
        Cursor cursor = null;
        LockRefresher lockRefresher = null;
        try
        {
            if (calendar == null)
            {
                throw new CalendarNotFoundException();
            }

            if (cursorProvider == null)
            {
                // Default query: rows of this calendar whose deleted flag is 0, ordered by start
                // time ascending, with the calendar id passed as a selection argument.
                cursorProvider = new CursorProvider()
                {
                    @Override
                    public Cursor query()
                    {
                        String where = Event.CALENDAR_ID + " = ? AND "
                                + Event.DELETED + " = " + 0;

                        String[] selectionArgs = new String[]{calendar.getIdAsString()};
                        return provider.query(Event.CONTENT_URI, null, where, selectionArgs, Event.DTSTART + " ASC");
                    }
                };
            }

            // Process logging, at start, finish and failure, happens only while isActive() is
            // true.
            if (isActive())
            {
                ProcessLogger.logStart(ProcessLogger.PROCESSTYPE.EXPORT, inputAdapter, calendar);
                LOG.info(settings.toString());
            }


            onStart();

            listener.onStart();

            ExportCache exportCache = new ExportCache();

            // True only for calendars whose account type equals this exact string. The flag is
            // passed on to the event converter.
            boolean dumpException = "tk.beldavio.icalimportexport".equals(calendar.getAccountType());

            if (timeZoneRegistry == null)
            {
                timeZoneRegistry = TimeZoneRegistryFactory.getInstance().createRegistry();
            }

            CEventConverter converter = new CEventConverter(timeZoneRegistry, exportCache, strictCompatibilityMode, dumpException, settings.getUseLegacyOrganizer());

            CAlarmConverter alarmConverter = new CAlarmConverter();

            CAttendeeConverter attendeeConverter = new CAttendeeConverter();

            CursorReader cursorReader = null;

            // When the lock system is skipped, lockRefresher stays null and nothing is cancelled
            // in finally.
            if (!skipLockSystem)
            {
                lockRefresher = LockHelper.acquireLockWithListener("EXPORT", getContext(), calendar, listener);
            }
            cursor = cursorProvider.query();

            // The total is added before the loop so the listener knows it while rows are
            // processed.
            listener.addCount(cursor.getCount());


            c = new Calendar();

            c.getProperties().add(new ProdId("iCal Import/Export CalDAV 3.2"));
            c.getProperties().add(Version.VERSION_2_0);

            // The list is created only when UID write-back is enabled; a null list turns off
            // collection in the loop.
            ArrayList<EventEntry> events = null;
            if (settings.getWriteBackUid())
                events = new ArrayList<>();

            long eventId;
            if (cursor.getCount() > 0)
            {
                while (cursor.moveToNext())
                {

                    // The id is read before the try so that a failure report still carries it.
                    eventId = VEventTools.getEventIdFromCursor(cursor);

                    try
                    {
                        cursorReader = new CursorReader(cursor);
                        String uid = getEventUid(provider, cursorReader);

                        final VEvent vevent = converter.convert(cursorReader, uid);
                        // Only events that had no UID are kept, so that reportUpdateResults can
                        // store the UID taken from their VEvent.
                        if (events != null && uid == null)
                        {
                            events.add(new EventEntry(eventId, vevent));
                        }
                        // Success is reported before alarms and attendees are added. Their
                        // failures are reported on their own and do not turn the event into a
                        // failure.
                        listener.onEventResult(ProcessListener.OPERATION.SAVE, ProcessListener.STATE.SUCCESS, eventId, vevent, null, 1, null);

                        exportAlarms(alarmConverter, vevent, eventId);

                        exportAttendees(attendeeConverter, vevent, eventId);
                    }
                    catch (Exception e)
                    {
                        LOG.error("Saving vevent failed.", e);

                        // The failure report tries to include the row's values; if reading them
                        // fails as well, it is sent without values.
                        try
                        {
                            cursorReader = new CursorReader(cursor);
                            listener.onEventResult(ProcessListener.OPERATION.SAVE, ProcessListener.STATE.FAILED, eventId, null, cursorReader.toContentValues(), 1, e);
                        }
                        catch (Exception ex)
                        {
                            listener.onEventResult(ProcessListener.OPERATION.SAVE, ProcessListener.STATE.FAILED, eventId, null, null, 1, e);
                        }
                    }
                    // Checked after every row, whether it succeeded or failed. The thrown
                    // exception reaches the outer catch, which clears the listener.
                    if (listener.shouldCancel())
                    {
                        LOG.info("Listener decided to cancel: " + listener.getClass());
                        throw new ProcessingCancelledException();
                    }
                }

                if (events != null && !events.isEmpty())
                {
                    reportUpdateResults(events);
                }

                // Final completion signal for the row phase, sent before finalization and writing.
                listener.onFinish(null, true, true);

                // The calendar is finalized from the export cache before the hook and before any
                // writing.
                ExportFinalizer.finalize(exportCache, c);

                // Hook for subclasses, called with the finalized calendar before it is written.
                // Its declared NoEventsToArchiveException would abort the export through the outer
                // catch.
                onCalendarExported(c);

                // Without an input adapter the calendar is only returned, never written.
                if (inputAdapter != null)
                {
                    AbstractConnectionHandle connectionHandle = null;
                    try
                    {
                        connectionHandle = inputAdapter.getConnectionHandle(getContext(), calendar);

                        OutputStream outputStream = connectionHandle.openOutputStream(getContext());

                        // If the digest wrapper cannot be created, the raw stream is used, and the
                        // instanceof check below then skips verification.
                        try
                        {
                            outputStream = new Md5OutputStream(outputStream);
                        }
                        catch (Exception ex)
                        {
                            LOG.error("Digest stream could not be generated…", ex);
                        }

                        ICalWriter.writeTo(c, outputStream, new WriteOptions()
                        {
                            @Override
                            public void onProgress(int process)
                            {
                                // Write progress is reported as a percentage; the done flag is
                                // true only at 100.
                                listener.onFinish(getContext().getString(R.string.writing_progress, process), process == 100, false);
                            }
                        });

                        // Pending work on the handle is completed after writing and before the
                        // written data is read back.
                        connectionHandle.completePending();

                        // Read the written file back and compare its MD5 sum with the one computed while writing
                        if (outputStream instanceof Md5OutputStream)
                        {
                            Md5OutputStream md5OutputStream = (Md5OutputStream) outputStream;
                            String md5Sum = md5OutputStream.getHexDigest();

                            Md5InputStream inputStream = null;

                            try
                            {
                                // Reads back only as many bytes as were written and compares the
                                // two hex digests. A mismatch or an exception marks verification
                                // as failed but does not fail the export.
                                inputStream = new Md5InputStream(connectionHandle.getDecodedInputStream(getContext()));

                                if (TextUtils.equals(md5Sum, inputStream.hashWithListener(new WriteOptions()
                                {
                                    @Override
                                    public void onProgress(int process)
                                    {
                                        listener.onFinish(getContext().getString(R.string.verifying_progress, process), process == 100, false);
                                    }
                                }, md5OutputStream.getBytesWritten())))
                                {
                                    listener.onFinish(getContext().getString(R.string.verification_succeeded), true, false);
                                }
                                else
                                {
                                    LOG.warn("MD5sums do not match…");
                                    listener.getSuccess().markVerificationFailed();
                                    listener.onFinish(getContext().getString(R.string.verification_failed), true, false);
                                }
                            }
                            catch (Exception e)
                            {
                                listener.getSuccess().markVerificationFailed();
                                listener.onFinish(getContext().getString(R.string.verification_failed), true, false);

                                LOG.error("MD5Sum of input could not be generated…", e);
                            }
                            finally
                            {
                                IoUtils.closeQuietly(inputStream);
                                // The handle's pending command is completed again after the
                                // read-back; errors here are only logged.
                                try
                                {
                                    connectionHandle.completePending();

                                }
                                catch (Exception e)
                                {
                                    LOG.error("MD5 stream retrieval pendingCommand could not be completed…", e);
                                }
                            }
                        }

                        // Rolling runs only after writing and verification, and only when the
                        // adapter provides a roller.
                        FileRoller fileRoller = inputAdapter.getFileRollerOption();
                        if (fileRoller != null)
                        {
                            rollFile(fileRoller, connectionHandle);
                        }
                    }
                    catch (Exception e)
                    {
                        // For file adapters, a FileNotFoundException whose message contains
                        // "permission denied", in any letter case, becomes NoFsWritePermission.
                        // Every other exception is rethrown unchanged.
                        if (inputAdapter.getType() == CredentialInputAdapter.TYPE.FILE)
                        {
                            if (e instanceof FileNotFoundException && e.getMessage() != null)
                            {
                                String message = e.getMessage().toLowerCase();
                                if (message.contains("permission denied"))
                                {
                                    throw new NoFsWritePermission(e);
                                }
                            }
                        }
                        throw e;
                    }
                    finally
                    {
                        // The connection handle is closed on success as well as on failure.
                        IoUtils.closeQuietly(connectionHandle);
                    }
                }
            }
            else if (!settings.getIgnoreEmpty())
            {
                if (listener.getEvents() == null || listener.getEvents().isEmpty())
                {
                    throw new NoEventsToExportException();
                }
            }

            if (isActive())
            {
                ProcessLogger.logFinished(ProcessLogger.PROCESSTYPE.EXPORT, inputAdapter, calendar.getId(), listener.getSuccess());
            }
        }
        catch (Exception ex)
        {
            // Failure path: logs if active, then clears the listener and resets its success
            // summary, dropping partial results before rethrowing.
            if (isActive())
                ProcessLogger.logFailure(ProcessLogger.PROCESSTYPE.EXPORT, inputAdapter, ex, listener.getSuccess(), calendar == null ? -1 : calendar.getId());

            if (listener != null)
            {
                listener.clear();
                listener.resetSuccess();
            }
            // sneakyThrow itself throws; the throw keyword here only lets the compiler see that
            // this path ends.
            throw sneakyThrow(ex);
        }
        finally
        {
            // Runs on success, failure and cancellation: the lock refresh stops, the cursor is
            // closed and onStop is called.
            if (lockRefresher != null)
                lockRefresher.cancel();

            IoUtils.closeQuietly(cursor);

            onStop();
        }

        return c;
    }

    /**
     * Does nothing by default.
     */
    protected void onCalendarExported(Calendar c) throws NoEventsToArchiveException
    {
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // Because of type erasure, the cast is not checked at run time, so the original exception
        // object is thrown as it is.
        throw (T) thrown;
    }


    /**
     * Pairs an event's provider row id with its converted VEvent, so that the UID can be written
     * back to that row.
     */
    private class EventEntry
    {
        private VEvent event;
        private long id;

        EventEntry(long id, VEvent event)
        {
            this.event = event;
            this.id = id;
        }

        public long getId()
        {
            return id;
        }

        public VEvent getEvent()
        {
            return event;
        }
    }

    /**
     * Supplies the event cursor for export, which reads every row and closes the cursor in its
     * finally block.
     */
    public interface CursorProvider
    {
        public Cursor query();
    }
}
