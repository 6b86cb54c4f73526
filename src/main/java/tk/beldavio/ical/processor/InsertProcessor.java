/*
 * Imports iCalendar events into a calendar of the Android calendar provider. Each event either
 * updates the rows it matches or is inserted as a new row, and its reminders and attendees are
 * brought in line with it. Both public import methods lead to importCalendar, which checks its
 * input, may lock the calendar, loads the events into an ImportContext, builds the writers and
 * converters through initialize, may clear old events, and then passes each event to processEvent.
 * ReminderSync and AttendeeSync work out the child-row changes before the event row is written, so
 * that HAS_ALARM and HAS_ATTENDEE_DATA go into the event values. They apply those changes once the
 * event id is known. The fields set by initialize are shared by every helper, and each result is
 * reported to the CountingProcessListener, which is also asked whether to cancel.
 */
package tk.beldavio.ical.processor;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import app.timezone.TimeZoneResolver;

import app.calendar.importer.ImportContext;
import app.calendar.importer.EventImportProcessor;
import app.calendar.importer.ReminderImportProcessor;
import app.calendar.importer.StreamingEventIterator;

import app.provider.proxy.AccountProvider;
import app.provider.proxy.BaseProvider;

import app.support.CalendarUris;
import app.support.CursorReader;
import app.support.VEventTools;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.KeyboardUtils;

import app.io.IoUtils;

import app.notification.LoadProgressListener;

import java.text.ParseException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import lombok.SneakyThrows;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.DateProperty;
import net.fortuna.ical4j.model.property.RecurrenceId;

import app.resources.ResourceIds;

import app.calendar.task.CalendarLoader;

import query.QueryBuilder;

import app.tags.TagHandler;

import calendar.manager.CalendarManager;

import tk.beldavio.ical.exceptions.CalendarNotFoundException;
import tk.beldavio.ical.exceptions.InvalidAdapterException;
import tk.beldavio.ical.exceptions.ProcessingCancelledException;
import tk.beldavio.ical.exceptions.missingproperty.DtEndMissing;
import tk.beldavio.ical.exceptions.missingproperty.DtStartMissing;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.ExtendedProperty;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.model.converter.AbstractVConverter;
import tk.beldavio.ical.model.converter.VAlarmConverter;
import tk.beldavio.ical.model.converter.VAttendeeConverter;
import tk.beldavio.ical.model.converter.VEventConverter;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.Attendee;
import tk.beldavio.ical.model.models.Event;
import tk.beldavio.ical.model.models.Reminder;
import tk.beldavio.ical.processor.ProcessListener.OPERATION;
import tk.beldavio.ical.processor.ProcessListener.STATE;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.tools.interprocessexclusion.LockHelper;
import tk.beldavio.ical.tools.interprocessexclusion.LockRefresher;
import tk.beldavio.ical.tools.timezone.TimeZoneNotFoundException;

/**
 *
 * Key class for inserting icalendar objects into the android calendar provider
 *
 */
public class InsertProcessor extends ContextualProcessor {
    /**
     * The logger is looked up by its fully qualified name as a string, not by class.
     */
    private static final Logger logger = LoggerFactory.getLogger(
            "tk.beldavio.ical.processor.InsertProcessor");
    /**
     * The provider used for every read and write during an import. It stays null until initialize
     * sets it to rawClient or to an AccountProvider that wraps rawClient.
     */
    private BaseProvider client;
    /**
     * The writers and converters below are rebuilt together in initialize, always from the same
     * client, input and configuration.
     */
    private EventImportProcessor eventWriter;
    private ReminderImportProcessor reminderWriter;
    private VEventConverter eventConverter;
    private VAlarmConverter alarmConverter;
    private VAttendeeConverter attendeeConverter;

    private AndroidCalendar calendar;
    private ImportContext input;
    /**
     * Holds the input object the writers were last built with. initialize compares it by identity
     * with the current input.
     */
    private ImportContext initializedInput;
    /**
     * Set at the start of each importCalendar run and used in the event lookups and the log
     * output.
     */
    private long calendarId;
    /**
     * It is only overwritten when the new calendar has a non-empty owner account; otherwise it
     * keeps the value from an earlier import on this instance.
     */
    private String ownerAccount = null;

    private ImportConfiguration configuration;

    private TagHandler eventTracker;
    /**
     * Every insert, update, delete and skip is reported here. It also supplies the total count and
     * the cancel flag.
     */
    private CountingProcessListener listener;
    /**
     * The provider passed to the constructor. It is never replaced, and is kept so that each
     * import can decide again whether to wrap it.
     */
    private BaseProvider rawClient;
    /**
     * Read once from preferences in the constructor and passed on to every EventImportProcessor
     * that initialize builds.
     */
    private boolean quietFailedLogging;

    /**
     * Convenience constructor that runs in the background with the scheduler allowed.
     */
    public InsertProcessor(Context context, BaseProvider provider,
            CountingProcessListener listener) {
        this(context, true, provider, listener, true);
    }

    /**
     * If the input calendar is a local calendar the passed client is replaced by an
     * account provider client for that calendar.
     *
     */
    private void initialize(ImportConfiguration configuration,
            AndroidCalendar calendar) {

        // The check compares identity, not equality. The writers are rebuilt only when a different
        // configuration, calendar or input object is in use.
        if ((this.configuration == configuration) && this.calendar == calendar
                && this.initializedInput == input) {
            // already initialized with the same parameters.
            logger.debug("Initialization not needed anymore…");
            // Returning keeps the existing writers. importCalendar assigns a fresh input object
            // before calling here, so each new import normally passes this check and rebuilds
            // them.
            return;
        }

        // The new parameters are recorded before anything is built, so the next call with the same
        // objects returns early.
        this.calendar = calendar;
        this.configuration = configuration;
        this.initializedInput = input;

        // if a local calendar will be imported, the client will be replaced by a client that always
        // references the local account.
        if (calendar.isLocalCalendar()) {
            // A local calendar gets an AccountProvider built from rawClient and the calendar, and
            // every writer below is built on that wrapper.
            this.client = new AccountProvider(rawClient, calendar);
            logger.debug("Inserting into local account.");
        } else {
            this.client = rawClient;
            logger.debug("Inserting into synced account.");
        }

        // the writers participating in the insertion or updating
        // of event objects and their dependencies.
        eventTracker = TagHandler.create(configuration, calendar, client,
                getContext());
        // The tag handler and the two writers all share the client chosen above, so they read and
        // write through the same provider.
        reminderWriter = new ReminderImportProcessor(client, input,
                configuration);
        // One resolver is shared by the event writer and the event converter, so both resolve time
        // zones from the same registry and the configuration's default VTIMEZONE.
        TimeZoneResolver timeZoneResolver = new TimeZoneResolver(
            TimeZoneRegistryFactory.getInstance()
                                           .createRegistry(), getContext(),
                configuration.getDefaultVTimezone());
        eventWriter = new EventImportProcessor(client, input, configuration,
                calendar, quietFailedLogging, timeZoneResolver);
        // The converter also receives the listener, so it can report to the same progress sink
        // while it converts.
        eventConverter = new VEventConverter(configuration, calendar,
                timeZoneResolver, listener);
        alarmConverter = new VAlarmConverter();
        attendeeConverter = new VAttendeeConverter(configuration);

    }

    /**
     * insert a new event into the contentprovider
     *
     */
    private long insertEvent(VEvent ev, ContentValues values) {

        // A row id of 0 from the writer means no row was created. That case is reported as
        // QUITE_FAILED rather than FAILED, and an exception is reported as FAILED. In both cases 0
        // is returned, so callers only need to test for 0.
        try {
            long rowid = eventWriter.insertEvent(ev, values);

            if (rowid != 0) {
                listener.onEventResult(OPERATION.INSERT, STATE.SUCCESS, rowid,
                    ev, values, 1, null);
            } else {
                listener.onEventResult(OPERATION.INSERT, STATE.QUITE_FAILED, 0,
                    ev, values, 1, null);
            }

            return rowid;
        } catch (Exception e) {
            listener.onEventResult(OPERATION.INSERT, STATE.FAILED, 0, ev,
                values, 1, e);

            return 0;
        }
    }

    /**
     * Import a icalendar file-adapter or stream. The events of the calendar are inserted into the
     * calendar denoted by the uri.
     *
     */
    @SneakyThrows
    private void importCalendar(AndroidCalendar calendar,
            CredentialInputAdapter adapter, Calendar cal,
            ArrayList<Reminder> moreReminders, ImportConfiguration config) {
        // Stays null when CalDAV is in use, and the finally block only cancels it when one was
        // acquired.
        LockRefresher refresher = null;

        try {
            // At least one source must be given. An adapter is loaded from its connection, while a
            // Calendar object is used as it is.
            if ((cal == null) && (adapter == null)) {
                throw new InvalidAdapterException();
            }

            if (calendar == null) {
                throw new CalendarNotFoundException();
            }

            // Set before the lock and the load, so the log calls and the event lookups below use
            // this calendar's id.
            this.calendarId = calendar.getId();

            if (!TextUtils.isEmpty(calendar.getOwnerAccount())) {
                ownerAccount = calendar.getOwnerAccount();
            }

            if (isActive()) {
                ProcessLogger.logStart(ProcessLogger.PROCESSTYPE.IMPORT, adapter,
                    calendar);
                logger.info(config.toString());
            }

            // onStart runs before the lock is taken. The matching onStop in the finally block runs
            // even when a later step throws.
            onStart();

            // lock the calendar against other processes unless caldav is used.
            if (!config.getCaldav()) {
                // While the import runs, the refresher keeps a lock named "IMPORT" on this
                // calendar, and the lock is given up when the refresher is cancelled in finally.
                refresher = LockHelper.acquireLockWithListener("IMPORT",
                        getContext(), calendar, listener);
            }

            listener.onStart();

            // Streaming is used whenever the configuration asks for it. Otherwise an adapter is
            // loaded through the cached calendar loader with progress reporting, and the given
            // Calendar object is used only when there is no adapter.
            if (config.getUseStreamProcessing()) {
                this.input = new StreamingEventIterator(getContext(), adapter,
                        listener, config);
            } else if (adapter != null) {
                this.input = new ImportContext(CalendarLoader.loadCalendarCached(
                        getContext(), adapter, config,
                        new LoadProgressListener(listener, getContext(),
                            config.getUseErrorRecovery())));
            } else {
                this.input = new ImportContext(cal);
            }

            // The input is loaded and assigned before initialize, because initialize hands this
            // object to the writers and compares its identity.
            input.load();

            initialize(config, calendar);

            // Adds the number of loaded events to the listener's total, so progress can be counted
            // against it.
            listener.addCount(input.size());

            if (isActive()) {
                logger.debug("Found {} events. Inserting into calendar: {}, has "
                        + "reminder: {}",
                    new Object[] {
                        input.size(), calendarId,
                        (moreReminders != null) && !moreReminders.isEmpty()
                    });
            }

            // Purging removes the calendar's existing events before any event is processed.
            // Otherwise, a local iCal calendar first drops the rows that are only flagged as
            // deleted.
            if (config.getPurge()) {
                listener.onFinish(getContext().getString(ResourceIds.purging_calendar),
                    true, false);
                deleteCalendarEvents(this.calendar, client, listener,
                    eventTracker);
            } else if (this.calendar.isLocalIcalCalendar()) {
                deleteAlreadyDeletedLocalEvents();
            }

            // Collects the id of every event that was inserted, or updated without an exception,
            // and hands the list to the tag handler after the loop.
            LinkedList<Long> eventIds = new LinkedList<Long>();

            // The map exists only when same-UID connection is enabled, so markRecurrenceId runs
            // only in that mode.
            HashMap<String, Integer> identifiersToSequenceNo = null;

            if (config.getConnectWithSameUid()) {
                identifiersToSequenceNo = new HashMap<String, Integer>();
            }

            // Failures inside the loop are reported per event. Only cancellation stops the loop.
            for (VEvent ev : input.getEvents()) {
                // Events that fail the UID filter are neither counted nor reported, but the cancel
                // check below still runs for them.
                if (config.matchesUidFilter(ev)) {
                    try {
                        if (identifiersToSequenceNo != null) {
                            markRecurrenceId(identifiersToSequenceNo, ev);
                        }

                        processEvent(ev, moreReminders, eventIds);
                    } catch (Exception e) {
                        listener.onEventResult(OPERATION.INSERT,
                            STATE.FAILED, 0, ev, null, 1, e);
                    }
                }

                // Cancellation is checked after every event. The exception goes through the catch
                // below, so the import is logged as failed and rethrown.
                if (listener.shouldCancel()) {
                    throw new ProcessingCancelledException();
                }
            }

            // Runs once all events are written, with the ids of the events that were inserted or
            // updated.
            eventTracker.process(listener, eventIds);

            if (isActive()) {
                ProcessLogger.logFinished(ProcessLogger.PROCESSTYPE.IMPORT, adapter,
                    calendarId, listener.getSuccess());
            }

            // The source is deleted only on this success path. A cancelled or failed import keeps
            // its input.
            if (config.getDeleteFileAfterImport()) {
                deleteInputSource(adapter);
            }
        } catch (Exception e) {
            if (isActive()) {
                ProcessLogger.logFailure(ProcessLogger.PROCESSTYPE.IMPORT, adapter, e,
                    listener.getSuccess(), calendarId);
            }

            // @SneakyThrows lets the checked exception be rethrown unchanged, even though the
            // method declares none.
            throw e;
        } finally {
            // eventWriter can still be null when the first import on this instance fails before
            // initialize has run.
            if (config != null) {
                if (!config.getCaldav()) {
                    if (eventWriter != null) {
                        eventWriter.logMissingCounts();
                    }
                }
            }

            // Stops the lock refresher that was started above, whether the import succeeded or
            // not.
            if (refresher != null) {
                refresher.cancel();
            }

            onStop();

            // The input is null only if no import on this instance ever reached the assignment
            // above.
            if (input != null) {
                input.reset();
            }

            // Observers of the calendar are told about a change even when the import failed
            // partway through.
            CalendarManager.notifyChanged(getContext());
        }
    }

    /**
     * update a existing event in the contentprovider
     *
     */
    private long updateEvent(VEvent ev, ContentValues values, long rowid) {
        // The update path logs the event's summary and UID before writing.
        logger.debug("This will be update: desc: [{}], uid: [{}]", ev.getSummary(),
            ev.getUid());

        try {
            // A positive count is reported as SUCCESS, 0 as QUITE_FAILED and a negative value as
            // SKIPPED. In all three cases rowid is returned, so processEvent still applies
            // reminder and attendee changes. Only an exception returns 0.
            int updated = eventWriter.updateEvent(ownerAccount, rowid, values,
                    ev);

            if (updated > 0) {
                listener.onEventResult(OPERATION.UPDATE, STATE.SUCCESS, rowid,
                    ev, values, 1, null);
            } else {
                if (updated == 0) {
                    listener.onEventResult(OPERATION.UPDATE,
                        STATE.QUITE_FAILED, rowid, ev, values, 1, null);
                } else {
                    listener.onEventResult(OPERATION.UPDATE, STATE.SKIPPED,
                        rowid, ev, values, 1, null);
                }
            }

            return rowid;
        } catch (Exception e) {
            listener.onEventResult(OPERATION.UPDATE, STATE.FAILED, rowid, ev,
                values, 1, e);

            return 0;
        }
    }

    /**
     * Makes a repeated UID into a recurrence instance. For example, if two events both have UID
     * "a" and sequence 0 and the second has no RECURRENCE-ID, the first stores 0 under "a". The
     * second finds 0 equal to its own sequence and gets a RECURRENCE-ID set to its start date. If
     * the second had sequence 1 instead, it would be left alone, and the map entry would change to
     * 1.
     */
    private void markRecurrenceId(
            HashMap<String, Integer> identifiersToSequenceNo, VEvent ev) {
        // Events without a UID are neither marked nor recorded.
        if (ev.getUid() != null) {
            String uid = ev.getUid()
                           .toString();
            RecurrenceId rId = ev.getRecurrenceId();

            if ((rId == null)
                    && identifiersToSequenceNo.containsKey(uid)) {
                // an event with the same uid and sequence becomes a recurrence instance.

                Integer sequenceNo = identifiersToSequenceNo.get(uid);
                // A missing SEQUENCE counts as 0, both here and in the value stored below.
                int sequenceCheck = (ev.getSequence() != null) ? ev.getSequence()
                                                                   .getSequenceNo() : 0;

                // The stored Integer is unboxed for the comparison. It cannot be null, because
                // every put below stores an int.
                if (sequenceNo == sequenceCheck) {
                    ev.getProperties()
                      .add(new RecurrenceId(ev.getStartDate().getDate()));
                }
            }

            // The map always keeps the sequence of the latest event seen with that UID, including
            // events that already had a recurrence id.
            identifiersToSequenceNo.put(uid,
                (ev.getSequence() != null) ? ev.getSequence().getSequenceNo() : 0);
        }
    }

    /**
     * Check if an event has extended properties and set "HAS_EXTENDED_PROPERTIES" accordingly.
     *
     */
    private void putHasExtendedProperties(String uid2445,
            ContentValues values, long rowid) {
        // for inserts the event id is not available yet, so no properties are reported.
        boolean hasProperties = true;

        // If this condition is false, the flag stays 1. If it is true, the flag is 1 only when an
        // existing event row already has rows in the extended property table.
        if (((Event.UID_2445 != null) || TextUtils.isEmpty(uid2445))
                && (TextUtils.isEmpty(configuration.getTag())
                    || !calendar.useCorrectTagMethod())) {
            hasProperties = false;

            if (rowid != 0) {
                Cursor extendedProperties = null;

                try {
                    // The selection is built by concatenating the numeric row id, so no selection
                    // arguments are needed.
                    extendedProperties = client.query(ExtendedProperty.CONTENT_URI,
                            new String[] { ExtendedProperty._ID },
                            ExtendedProperty.EVENT_ID + " = " + rowid,
                            null, null);
                    // If the query throws, hasProperties stays false, as set above.
                    hasProperties = extendedProperties.getCount() > 0;
                } catch (Exception e) {
                    // query failed, report no extended properties.
                } finally {
                    IoUtils.closeQuietly(extendedProperties);
                }
            }
        }

        // The flag is stored as 1 or 0 in the values that the insert or update then writes.
        values.put(Event.HAS_EXTENDED_PROPERTIES, hasProperties ? 1 : 0);
    }

    /**
     * delete all reminders for the specified event
     *
     */
    private void deleteReminders(long rowid) {
        // Success is reported only when rows were removed, with the number deleted. A failure is
        // reported with a count of 1, and the exception is not rethrown.
        try {
            int deleted = client.delete(Reminder.CONTENT_URI,
                    Reminder.EVENT_ID + " = ?",
                    new String[] { Long.toString(rowid) });

            if (deleted > 0) {
                listener.onAlarm(OPERATION.DELETE, STATE.SUCCESS, rowid,
                    null, null, deleted, null);
            }
        } catch (Exception e) {
            listener.onAlarm(OPERATION.DELETE, STATE.FAILED, rowid, null, null,
                1, e);
        }
    }

    /**
     * deletes all events matching the calendar
     *
     */
    public static void deleteCalendarEvents(AndroidCalendar calendar,
            BaseProvider client, CountingProcessListener listener,
            TagHandler eventTracker) {
        // Static, so it needs no instance state. Everything it uses is passed in, including the
        // tag handler that must clean up afterwards.
        String deleteClause = Event.CALENDAR_ID + " = ?";

        // For example, a synced calendar gets "CALENDAR_ID = ? AND DELETED = 0" with its id as the
        // argument, while a local calendar matches every row of that calendar.
        if (!calendar.isLocalCalendar()) {
            // only check DELETED for synced accounts.
            deleteClause = deleteClause + " AND " + Event.DELETED + " = 0";
        }

        try {
            int deleted = client.delete(Event.CONTENT_URI, deleteClause,
                    new String[] { calendar.getIdAsString() });

            // A single success is reported with the deleted count and no event.
            listener.onEventResult(OPERATION.DELETE, STATE.SUCCESS, 0, null,
                null, deleted, null);
        } catch (Exception e) {
            // fall back to deleting the events one by one in a batch.
            logger.warn(
                "Complete calendar deleting failed, will use bulk delete…");

            // The fallback queries the ids matched by the same clause and builds one delete
            // operation per id through the client.
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

            Cursor eventCursor = null;

            try {
                eventCursor = client.query(Event.CONTENT_URI,
                        new String[] { Event._ID }, deleteClause,
                        new String[] { calendar.getIdAsString() }, null);

                while (eventCursor.moveToNext()) {
                    ContentProviderOperation.Builder builder = client.newDeleteBuilder(CalendarUris.appendId(
                                Event.CONTENT_URI, eventCursor.getLong(0)));
                    operations.add(builder.build());
                }
            } finally {
                // The cursor is closed before the batch runs, even if the loop throws.
                IoUtils.closeQuietly(eventCursor);
            }

            // The batch is sent only when at least one id was found, and the count reported is
            // taken from the batch results.
            if (operations.size() > 0) {
                int[] results = client.countBatchResults(AndroidCalendar.AUTHORITY,
                        operations);

                listener.onEventResult(OPERATION.DELETE, STATE.SUCCESS, 0,
                    null, null, results[1], null);
            }
        }

        // Runs after either delete path. If the fallback query or batch throws, the exception
        // leaves the method and this line is not reached.
        eventTracker.deleteTagEvent();
    }

    /**
     * deletes all attendee entries for a specified event
     *
     */
    private void deleteAttendees(long rowid) {
        // Same pattern as deleteReminders: success only when rows were removed, and a failure is
        // reported with a count of 1 and then swallowed.
        try {
            int deleted = client.delete(Attendee.CONTENT_URI,
                    Attendee.EVENT_ID + " = ?",
                    new String[] { Long.toString(rowid) });

            if (deleted > 0) {
                listener.onAttendee(OPERATION.DELETE, STATE.SUCCESS, rowid,
                    null, null, deleted, null);
            }
        } catch (Exception e) {
            listener.onAttendee(OPERATION.DELETE, STATE.FAILED, rowid, null,
                null, 1, e);
        }
    }

    /**
     * Ids are gathered first and the cursor is closed before any delete runs. Failures are not
     * caught here, so one would abort the import in importCalendar.
     */
    private void deleteAlreadyDeletedLocalEvents() {
        List<Pair<String, String>> ids = new LinkedList<Pair<String, String>>();
        Cursor cursor = null;
        int count = 0;

        // collect the events of this calendar that are flagged as deleted.
        try {
            cursor = new QueryBuilder().setUri(Event.CONTENT_URI)
                                       .setProjection(new String[] { Event._ID,
                    Event._SYNC_ID })
                                       .whereEquals(Event.CALENDAR_ID,
                    calendar.getId()).andEquals(Event.DELETED, 1)
                                       .build()
                                       .query(client);

            // Each flagged row becomes a pair of strings that is used below to pick how the row is
            // deleted.
            while (cursor.moveToNext()) {
                String eventId = Long.toString(cursor.getLong(0));
                String syncId = Long.toString(cursor.getLong(0));
                ids.add(new Pair<String, String>(eventId, syncId));
            }
        } finally {
            IoUtils.closeQuietly(cursor);
        }

        for (Pair<String, String> pair : ids) {
            // An empty second value deletes by an id appended to the event URI. Otherwise rows of
            // this calendar whose id equals the first value, or whose ORIGINAL_ID equals the
            // second, are deleted in one call.
            if (TextUtils.isEmpty(pair.second)) {
                // delete by appendid-uri
                count += client.delete(Uri.withAppendedPath(
                            Event.CONTENT_URI, pair.first), null, null);
            } else {
                // delete the event and the events referencing it as original
                count += client.delete(Event.CONTENT_URI,
                        Event.CALENDAR_ID + " = ? AND (" + Event._ID + " = ? OR "
                        + Event.ORIGINAL_ID + " = ?)",
                        new String[] {
                            calendar.getIdAsString(), pair.first, pair.second
                        });
            }
        }

        // The number of removed rows is logged only when something was deleted.
        if (count > 0) {
            logger.info("Deleted {} already deleted local events", count);
        }
    }

    /**
     * Each id is deleted on its own, so a failing id is reported and the rest are still tried. The
     * tag properties are removed for every id, even when its delete failed.
     */
    private void deleteEventIds(List<Long> deleteIds, VEvent ev) {
        int deleted = 0;

        for (Long eventId : deleteIds) {
            try {
                Uri deleteUri = CalendarUris.appendId(Event.CONTENT_URI, eventId.longValue());
                int count = client.delete(deleteUri, null, null);

                deleted += count;
            } catch (Exception e) {
                listener.onEventResult(OPERATION.DELETE, STATE.FAILED,
                    eventId, ev, null, 1, e);
            }

            // delete tag-event-property
            eventTracker.deleteTagProperties(eventId);
        }

        // The successful deletes for this event are reported once, as a total.
        if (deleted > 0) {
            listener.onEventResult(OPERATION.DELETE, STATE.SUCCESS, 0, ev,
                null, deleted, null);
        }
    }

    /**
     * Failing to delete the source is logged and ignored, so the import still counts as finished.
     */
    private void deleteInputSource(CredentialInputAdapter adapter) {
        try {
            logger.info("Deleted input source {}", adapter.getConnectionHandle(getContext(),
                    null).delete(getContext()));
        } catch (Exception e) {
            // non fatal error, log and be done with it.
            logger.warn("Deleting of input source failed. ", e);
        }
    }

    /**
     * The steps run in a fixed order: the configuration adjusts the event, then the T000000 fix,
     * conversion, the all-day filter, the lookup of existing rows, the optional purge, and finally
     * update or insert. Exceptions thrown before the write branches are caught in importCalendar's
     * loop.
     */
    private void processEvent(VEvent ev, ArrayList<Reminder> moreReminders,
            List<Long> eventIds) throws ParseException, DtEndMissing,
        DtStartMissing, TimeZoneNotFoundException {
        // let the configuration adjust the event.
        configuration.notifyEvent(ev);

        // Only when both start and end end with "000000" is "T000000" removed from each value, so
        // both become DATE values and the event becomes an all-day event.
        if (configuration.getFixT000000ToAllDay()) {
            DateProperty startDate = ev.getStartDate();
            DateProperty endDate = ev.getEndDate();

            if ((startDate != null) && (endDate != null)) {
                String start = startDate.getValue();
                String end = endDate.getValue();
                String endTag = "000000";

                if (start.endsWith(endTag) && end.endsWith(endTag)) {
                    startDate.setDate(new Date(start.replace("T" + endTag,
                                ""))); // convert to allday event.
                    endDate.setDate(new Date(end.replace("T" + endTag, "")));
                }
            }
        }

        // The converted values drive everything below: the all-day filter, the lookup and the
        // write.
        ContentValues eventCV = eventConverter.convert(ev);

        // An event removed by either all-day filter is reported as a skipped insert and is never
        // looked up or written.
        if (configuration.getSkipAllDayEvents() || configuration.getOnlyAllDayEvents()) {
            boolean allDay = eventCV.containsKey(
                    Event.ALL_DAY) && (eventCV.getAsInteger(Event.ALL_DAY) == 1);

            if ((allDay && configuration.getSkipAllDayEvents())
                    || (!allDay && configuration.getOnlyAllDayEvents())) {
                listener.onEventResult(OPERATION.INSERT, STATE.SKIPPED, 0,
                    ev, eventCV, 1, null);

                return;
            }
        }

        String uid = VEventTools.getEventUid(ev);
        List<Long> foundEventIds = null;

        // A preset event id from the configuration replaces the lookup. Otherwise the lookup
        // passes ORIGINAL_INSTANCE_TIME when the values carry it, and 0 when they do not.
        if (configuration.hasEventId()) {
            foundEventIds = new ArrayList<Long>();
            foundEventIds.add(configuration.getEventId());
            logger.debug("Using preset eventid.");
        } else if (eventCV.containsKey(Event.ORIGINAL_INSTANCE_TIME)) {
            foundEventIds = VEventTools.findEventIdsForCalendar(client, eventCV,
                    eventCV.getAsLong(Event.ORIGINAL_INSTANCE_TIME),
                    calendarId, uid, !configuration.getDontUseExtendedSearch());
        } else {
            foundEventIds = VEventTools.findEventIdsForCalendar(client, eventCV,
                    0, calendarId, uid, !configuration.getDontUseExtendedSearch());
        }

        logger.debug("Found ids to update: {}", foundEventIds.size());

        // Several matches are still all updated below, each with its own copy of the values.
        if (foundEventIds.size() > 1) {
            logger.warn(
                "Multiple entries found for updateing: {}, this should not " + "happen.",
                foundEventIds.size());
        }

        // With per-event purging, the matched rows are deleted and the list is emptied, so the
        // event is inserted fresh.
        if (configuration.getPurgeEvents() && (foundEventIds.size() > 0)) {
            deleteEventIds(foundEventIds, ev);
            foundEventIds.clear();
        }

        if (foundEventIds.size() > 0) {
            for (long rowid : foundEventIds) {
                ContentValues valuesToChange = eventCV;

                // Each sync object writes HAS_ALARM, HAS_ATTENDEE_DATA and HAS_EXTENDED_PROPERTIES
                // into the values. With more than one match, copies keep one row's flags from
                // leaking into another. With one match, eventCV itself is changed.
                if (foundEventIds.size() > 1) {
                    // each event gets its own copy of the values.
                    valuesToChange = new ContentValues(eventCV);
                }

                try {
                    // Both sync objects must be built before updateEvent, because their
                    // constructors write the HAS_ALARM and HAS_ATTENDEE_DATA flags into the values
                    // being updated.
                    ReminderSync reminderSync = new ReminderSync(ev,
                            valuesToChange, rowid, moreReminders);
                    AttendeeSync attendeeSync = new AttendeeSync(ev,
                            valuesToChange, rowid);

                    putHasExtendedProperties(uid, valuesToChange, rowid);

                    long eventId = updateEvent(ev, valuesToChange, rowid);

                    // Child rows are applied only when updateEvent returned a row id, which
                    // happens unless it threw.
                    if (eventId != 0) {
                        eventIds.add(eventId);

                        reminderSync.applyChanges(eventId);
                        attendeeSync.applyChanges(eventId);
                    }
                } catch (Exception e) {
                    // A failure for one matched row is reported, and the remaining matches are
                    // still processed.
                    listener.onEventResult(OPERATION.UPDATE, STATE.FAILED,
                        rowid, ev, valuesToChange, 1, e);
                }
            }
        } else {
            // insert the event
            try {
                // With no event id yet, both sync objects start from empty existing lists, and
                // applyChanges fills in EVENT_ID once the insert returns.
                ReminderSync reminderSync = new ReminderSync(ev, eventCV,
                        moreReminders);
                AttendeeSync attendeeSync = new AttendeeSync(ev, eventCV);

                putHasExtendedPropertiesNew(uid, eventCV);

                // A return of 0 means the insert failed, and its child rows are then not written
                // at all.
                long eventId = insertEvent(ev, eventCV);

                if (eventId != 0) {
                    eventIds.add(eventId);

                    reminderSync.applyChanges(eventId);
                    attendeeSync.applyChanges(eventId);
                }
            } catch (Exception e) {
                listener.onEventResult(OPERATION.INSERT, STATE.FAILED, 0,
                    ev, eventCV, 1, e);
            }
        }
    }

    // =========== Interfaces ===========
    public interface TimeZoneListener extends ProcessListener {
        void onTimeZones(VEvent ev, TimeZone startTz, TimeZone endTZ);
    }

    /**
     * Works out the attendee rows for one event in the constructor and writes HAS_ATTENDEE_DATA
     * into the event values. applyChanges later writes the rows under the real event id.
     */
    private class AttendeeSync {
        /**
         * True only for an existing event when attendee purging is on and neither purge option of
         * shouldSkipEvents is set.
         */
        private boolean clearBeforeInsert;
        private List<ContentValues> existingAttendees;
        /**
         * Starts as the existing rows and gains every planned row that is not skipped, so
         * HAS_ATTENDEE_DATA reflects both.
         */
        private List<ContentValues> pendingValues;
        /**
         * Stays 0 for an event that has not been inserted yet, which tells applyChanges to fill in
         * EVENT_ID.
         */
        private long eventId;
        /**
         * Pairs the INSERT or SKIP marker, or else an existing row id, with the values for that
         * attendee.
         */
        private List<Pair<Long, ContentValues>> valueChanges = new ArrayList<Pair<Long, ContentValues>>();
        /**
         * Conversion errors are kept and reported in applyChanges, once the event id is known.
         */
        private List<Exception> failures = new ArrayList<Exception>();

        AttendeeSync(VEvent ev, ContentValues value) {
            this(ev, value, 0);
        }

        AttendeeSync(VEvent ev, ContentValues value, long eventid) {
            this.eventId = eventid;

            try {
                // An existing event starts with no attendees when events are being purged or
                // attendee purging is on, but its old rows are deleted only in the purge-attendee
                // case.
                if ((eventid != 0)
                        && (shouldSkipEvents()
                            || configuration.getPurgeAttendee())) // delete all attendees.
                {
                    if (!shouldSkipEvents()) {
                        this.clearBeforeInsert = true;
                    }

                    this.existingAttendees = new ArrayList<ContentValues>();
                } else if (eventid == 0) {
                    this.existingAttendees = new ArrayList<ContentValues>();
                } else {
                    // Otherwise every attendee row of the existing event is read, so new attendees
                    // can be matched against them.
                    this.existingAttendees = new CursorReader(
                            new QueryBuilder(
                                Attendee.CONTENT_URI).where(Attendee.EVENT_ID,
                                eventid).build().query(client))
                            .readRows();
                }

                // A copy, so that each attendee is compared against both the existing rows and
                // those already planned from this event.
                this.pendingValues = new ArrayList<ContentValues>(existingAttendees);

                // When attendees are disabled, the early return still runs the finally block. For
                // example, an update with three existing attendee rows keeps HAS_ATTENDEE_DATA at
                // 1.
                if (!configuration.getUseAttendees()) {
                    return;
                }

                PropertyList props = ev.getProperties(Property.ATTENDEE);

                if ((props == null) || (props.size() == 0)) {
                    return; // nothing to do.
                }

                valueChanges = new ArrayList<Pair<Long, ContentValues>>();

                for (int i = 0; i < props.size(); ++i) {
                    try {
                        net.fortuna.ical4j.model.property.Attendee att = (net.fortuna.ical4j.model.property.Attendee) props.get(i);
                        ContentValues values = attendeeConverter.convert(att,
                                ev, eventid);
                        // needsUpdate decides whether the attendee is inserted, skipped, or
                        // updates an existing row, as encoded in the pair's first value.
                        Pair<Long, ContentValues> pair = attendeeConverter.needsUpdate(pendingValues,
                                values);
                        valueChanges.add(pair);

                        if (pair.first != AbstractVConverter.SKIP) {
                            pendingValues.add(pair.second);
                        }
                    } catch (Exception e) {
                        logger.warn("Attendee conversion failed.", e);
                        failures.add(e);
                    }
                }
            } finally {
                // The flag is written in finally, so it is set even when conversion returns early.
                value.put(Event.HAS_ATTENDEE_DATA,
                    pendingValues.isEmpty() ? 0 : 1);
            }
        }

        /**
         * Old rows are cleared before the planned writes, so an attendee re-inserted by this event
         * is not deleted afterwards.
         */
        public void applyChanges(long eventid) {
            if (clearBeforeInsert) {
                deleteAttendees(eventid);
            }

            for (Pair<Long, ContentValues> pair : valueChanges) {
                long pairRowId = pair.first;
                ContentValues values = pair.second;

                // For a new event the values were built without an event id, so the real id is
                // added here.
                if (this.eventId == 0) // the event id was not known when the values were built.
                {
                    values.put(Attendee.EVENT_ID, eventid);
                }

                // An insert counts as successful only when the returned URI carries an id greater
                // than 0.
                if (pairRowId == AbstractVConverter.INSERT) {
                    try {
                        Uri inserted = client.insert(Attendee.CONTENT_URI,
                                values);
                        long insertedId = CalendarUris.getIdFromUri(inserted);
                        listener.onAttendee(OPERATION.INSERT,
                            (insertedId > 0) ? STATE.SUCCESS
                                                                   : STATE.QUITE_FAILED,
                            eventid, null, values, 1, null);
                    } catch (Exception e) {
                        listener.onAttendee(OPERATION.INSERT, STATE.FAILED,
                            eventid, null, values, 1, e);
                    }
                } else if (pairRowId == AbstractVConverter.SKIP) {
                    listener.onAttendee(OPERATION.UPDATE, STATE.SKIPPED,
                        eventid, null, values, 1, null);
                } else {
                    try {
                        // Any other first value is an existing attendee row id, and that row is
                        // updated through its own URI.
                        int upresult = client.update(CalendarUris.appendId(
                                    Attendee.CONTENT_URI, pair.first),
                                values, null, null);
                        listener.onAttendee(OPERATION.UPDATE,
                            (upresult > 0) ? STATE.SUCCESS
                                                                 : STATE.QUITE_FAILED,
                            eventid, null, values, 1, null);
                    } catch (Exception e) {
                        listener.onAttendee(OPERATION.UPDATE, STATE.FAILED,
                            eventid, null, values, 1, e);
                    }
                }
            }

            // Each conversion failure from the constructor is reported now with the real event id,
            // one result per failure.
            for (Exception e : failures) {
                listener.onAttendee(OPERATION.INSERT, STATE.FAILED, eventid,
                    null, null, 1, e);
            }
        }
    }

    /**
     * Works out the reminder rows for one event, from its VALARMs and the extra reminders, and
     * writes HAS_ALARM into the event values. In CalDAV mode it also queues the deletion of
     * existing reminders that no incoming alarm matched.
     */
    private class ReminderSync {
        private boolean clearBeforeInsert = false;
        private List<ContentValues> existingReminders;
        private ArrayList<ContentProviderOperation> batchOperations;
        private List<ContentValues> pendingValues;
        private List<Pair<Long, ContentValues>> valueChanges = new ArrayList<Pair<Long, ContentValues>>();
        private List<Exception> failures = new ArrayList<Exception>();
        /**
         * The reminder rows whose delete operations are in the batch, kept so that each can be
         * reported after the batch runs.
         */
        private List<ContentValues> deletedReminderValues;
        /**
         * 0 for an event that has not been inserted yet, which tells applyChanges to fill in
         * EVENT_ID.
         */
        private long referenceEventId;

        ReminderSync(VEvent ev, ContentValues value,
                ArrayList<Reminder> moreReminders) {
            this(ev, value, 0, moreReminders);
        }

        ReminderSync(VEvent ev, ContentValues value, long eventid,
                ArrayList<Reminder> moreReminders) {
            this.referenceEventId = eventid;

            // Same as for attendees: an existing event starts with no reminders under purging or
            // reminder purging, and only reminder purging deletes its old rows.
            if ((eventid != 0)
                    && (shouldSkipEvents()
                        || configuration.getPurgeReminder())) // delete all reminders.
            {
                if (!shouldSkipEvents()) {
                    this.clearBeforeInsert = true;
                }

                // start with an empty list
                this.existingReminders = new ArrayList<ContentValues>();
            } else {
                if (eventid == 0) {
                    // start with an empty list
                    this.existingReminders = new ArrayList<ContentValues>();
                } else {
                    // in any other case query normally
                    QueryBuilder reminderBuilder = new QueryBuilder(
                            Reminder.CONTENT_URI);
                    // Only the reminder projection columns are read for the existing event's rows.
                    reminderBuilder = reminderBuilder.columns(
                            Reminder.REMINDER_PROJECTION)
                                                     .where(
                            Reminder.EVENT_ID, eventid);

                    Cursor reminders = reminderBuilder.build()
                                                      .query(client);
                    CursorReader reminderReader = new CursorReader(reminders);
                    this.existingReminders = reminderReader.readRows();
                }
            }

            // Existing rows plus planned ones, used both to compare new reminders and to decide
            // HAS_ALARM.
            this.pendingValues = new ArrayList<ContentValues>(existingReminders);

            try {
                // A missing ALL_DAY value does not equal 1, so it counts as not all-day. When the
                // early return is taken, HAS_ALARM follows the existing reminders only.
                if (configuration.getSkipRemindersAllDay()
                        && Integer.valueOf(1).equals(value.getAsInteger(Event.ALL_DAY))) {
                    return; // no reminders for all-day events.
                }

                // Holds VALARMs first, then the extra Reminder objects, and the loop below relies
                // on that order.
                List<Object> vAlarmsOrReminders = new ArrayList<Object>();

                if (!configuration.getSkipReminders()) // add alarms from vevent.
                {
                    AbstractCollection alarms = ev.getAlarms();

                    if ((alarms != null) && !alarms.isEmpty()) {
                        vAlarmsOrReminders.addAll(alarms);
                    }
                }

                // Extra reminders are added even when the event's own alarms are skipped.
                if (moreReminders != null) // add all extra reminders.
                {
                    for (Reminder reminder : moreReminders) {
                        vAlarmsOrReminders.add(reminder);
                    }
                }

                for (Object item : vAlarmsOrReminders) // all VAlarms and extra reminders.
                {
                    try {
                        ContentValues reminderValues = null;

                        if (item instanceof VAlarm) {
                            reminderValues = alarmConverter.convert((VAlarm) item,
                                    value, eventid, calendar);
                        } else if ((pendingValues.size() == 0)
                                || configuration.getAlwaysAddReminder()) // abort if
                        // reminders exist and
                        // no additional ones
                        // may be added.
                        {
                            reminderValues = ((Reminder) item).toContentValues(
                                    eventid, calendar);
                        } else {
                            // Stops at the first extra reminder once reminders are already planned
                            // and alwaysAddReminder is off. For example, an event with one VALARM
                            // has one pending entry after it, so no extra reminder is added.
                            // Because alarms come first, no VALARM is lost by this.
                            break;
                        }

                        // needsUpdate decides whether the reminder is inserted, skipped, or
                        // updates an existing row.
                        Pair<Long, ContentValues> pair = alarmConverter.needsUpdate(
                                pendingValues, reminderValues);
                        valueChanges.add(pair);

                        // The returned values are removed from existingReminders, so whatever is
                        // left after the loop is what the CalDAV branch below deletes.
                        if (pair.second != null) {
                            // remove entry, as it will be handled here.
                            KeyboardUtils.removeItem(pair.second,
                                existingReminders);
                        }

                        if (pair.first != AbstractVConverter.SKIP) {
                            pendingValues.add(pair.second);
                        }
                    } catch (Exception e) {
                        logger.warn("Alarm conversion failed.", e);
                        failures.add(e);
                    }
                }

                // Only in CalDAV mode are the leftover reminders deleted, and only those carrying
                // an _ID.
                if (configuration.getCaldav() && !existingReminders.isEmpty()) {
                    batchOperations = new ArrayList<ContentProviderOperation>();
                    deletedReminderValues = new ArrayList<ContentValues>();

                    for (ContentValues exist : existingReminders) {
                        // the remaining reminders are deleted.
                        if (exist.containsKey(Reminder._ID)) {
                            batchOperations.add(
                                new QueryBuilder(Reminder.CONTENT_URI,
                                    exist.getAsLong(Reminder._ID)).build().toDeleteOperation(client));

                            deletedReminderValues.add(exist);
                        }
                    }
                }
            } finally {
                // Written in finally, so HAS_ALARM is set even after the early return for all-day
                // events.
                value.put(Event.HAS_ALARM,
                    pendingValues.isEmpty() ? 0 : 1);
            }
        }

        /**
         * Same order as for attendees: the clear first, then the planned inserts and updates, the
         * recorded failures, and last the CalDAV batch delete.
         */
        private void applyChanges(long eventid) {
            if (clearBeforeInsert) {
                deleteReminders(eventid);
            }

            for (Pair<Long, ContentValues> pair : valueChanges) {
                long pairRowId = pair.first;
                ContentValues values = pair.second;

                if (this.referenceEventId == 0) // the event id was not known when the values were built.
                {
                    // Adds the real event id to values that were built before the event was
                    // inserted.
                    values.put(Reminder.EVENT_ID, eventid);
                }

                if (pairRowId == AbstractVConverter.INSERT) {
                    try {
                        // Inserts go through the reminder writer rather than the client directly,
                        // and only an id greater than 0 counts as success.
                        long insertedId = reminderWriter.insertReminder(eventid,
                                values);
                        listener.onAlarm(OPERATION.INSERT,
                            (insertedId > 0) ? STATE.SUCCESS
                                                                   : STATE.QUITE_FAILED,
                            eventid, null, values, 1, null);
                    } catch (Exception e) {
                        listener.onAlarm(OPERATION.INSERT, STATE.FAILED,
                            eventid, null, values, 1, e);
                    }
                } else if (pairRowId == AbstractVConverter.SKIP) {
                    listener.onAlarm(OPERATION.UPDATE, STATE.SKIPPED,
                        eventid, null, values, 1, null);
                } else {
                    try {
                        // Updates the existing reminder row named by the pair's first value, and a
                        // count of 0 is reported as QUITE_FAILED.
                        int updatedId = reminderWriter.updateReminder(pair.first,
                                values);
                        listener.onAlarm(OPERATION.UPDATE,
                            (updatedId > 0) ? STATE.SUCCESS
                                                                  : STATE.QUITE_FAILED,
                            eventid, null, values, 1, null);
                    } catch (Exception e) {
                        listener.onAlarm(OPERATION.UPDATE, STATE.FAILED,
                            eventid, null, values, 1, e);
                    }
                }
            }

            for (Exception e : failures) {
                listener.onAlarm(OPERATION.INSERT, STATE.FAILED, eventid,
                    null, null, 1, e);
            }

            // Every collected reminder is reported as deleted, or as failed when the batch
            // throws.
            if ((batchOperations != null) && !batchOperations.isEmpty()) {
                Exception batchFailure = null;

                try {
                    // The batch runs after the inserts and updates, so leftover rows are removed
                    // only once the new reminders have been written.
                    client.applyBatch(AndroidCalendar.AUTHORITY, batchOperations);
                } catch (Exception e) {
                    // failures of the batch delete are reported per reminder below.
                    batchFailure = e;
                }

                for (ContentValues values : deletedReminderValues) {
                    listener.onAlarm(OPERATION.DELETE,
                        (batchFailure == null) ? STATE.SUCCESS : STATE.FAILED,
                        eventid, null, values, 1, batchFailure);
                }
            }
        }
    }

    /**
     * Only stores the listener, the raw client and the logging preference. The writers are built
     * later, for each import, in initialize.
     */
    public InsertProcessor(Context context, boolean background,
            BaseProvider client, CountingProcessListener listener,
            boolean allowScheduler) {
        super(context, allowScheduler, background);

        this.listener = listener;

        this.rawClient = client;
        this.quietFailedLogging = PreferencesGen.getInstance(context)
                                                        .isEnableQuiteFailedLogging();
    }

    /**
     * Passes row id 0, so the extended property table is never queried for an event that does not
     * exist yet.
     */
    private void putHasExtendedPropertiesNew(String uid2445,
            ContentValues values) {
        putHasExtendedProperties(uid2445, values, 0);
    }

    /**
     * Reads the configuration field, so it must only be called after initialize has set it.
     */
    private boolean shouldSkipEvents() {
        return this.configuration.getPurge() || this.configuration.getPurgeEvents();
    }

    /**
     * Imports from a Calendar object that is already parsed, with no adapter.
     */
    public void importFromCalendar(AndroidCalendar calendar,
            Calendar cal, ArrayList<Reminder> moreReminders,
            ImportConfiguration mConfig) {
        this.importCalendar(calendar, null, cal, moreReminders, mConfig);
    }

    /**
     * Imports through an input adapter, which is loaded or streamed according to the
     * configuration.
     */
    public void importFromAdapter(AndroidCalendar calendar,
            CredentialInputAdapter ia, ArrayList<Reminder> moreReminders,
            ImportConfiguration mConfig) {
        this.importCalendar(calendar, ia, null, moreReminders, mConfig);
    }

    /**
     * Logs the writer's missing counts again. This does nothing before the first import has built
     * a writer.
     */
    public void finishProcessing() {
        if (eventWriter != null) {
            eventWriter.logMissingCounts();
        }
    }
}
