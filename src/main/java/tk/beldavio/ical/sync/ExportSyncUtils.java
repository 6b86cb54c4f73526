/*
 * Uploads locally changed calendar events to a CalDAV server. uploadLocalChanges loads the dirty
 * events and calls initSync to bind the Android calendar, the DAV calendar, a new ExportProcessor,
 * and host-based etag and organizer policies. It then routes each event to deleteEvent,
 * updateEvent or insertEvent. Insert and update export an event together with its exception
 * children into one iCalendar object, adjust organizers, store the uid locally, send the object,
 * then write href, etag and a cleared dirty flag through markEventClean. handledEvents stops
 * events already exported with their series from being sent twice, and results are collected in
 * the active listener.
 */
package tk.beldavio.ical.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.google.common.base.Joiner;

import de.ralrenor.sardine.impl.CalDavSardineImpl;
import de.ralrenor.sardine.model.caldav.CalDavCalendar;
import de.ralrenor.sardine.model.caldav.CalDavEvent;

import java.io.IOException;
import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Organizer;

import calendar.event.DirtyEventLoader;
import calendar.event.EventRecord;
import calendar.manager.ICalWriter;
import app.calendar.importer.EventImportProcessor;
import app.io.IoUtils;
import app.provider.proxy.BaseProvider;
import query.QueryBuilder;
import app.resources.ResourceIds;
import app.signal.SignalBroadcaster;
import app.support.CalendarUris;
import app.support.CursorReader;
import provider.BaseProviderHelper;

import tk.beldavio.ical.model.SyncAccountSettings;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.Event;
import tk.beldavio.ical.processor.ExportProcessor;
import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.ical.processor.StatusContent;
import tk.beldavio.ical.processor.StatusObject;
import tk.beldavio.ical.processor._export.ExportConfiguration;
import tk.beldavio.ical.sync.converters.ConvertingProcessListener;

public class ExportSyncUtils extends SyncTaskBase {

    /**
     * Etag resolver that returns null instead of failing.
     */
    private class LenientEtagResolver extends EtagResolver {
        /**
         * An IOException while fetching the etag yields null instead, so the event is still marked
         * synced, just without an etag.
         */
        @Override
        public String getEtag(String relHref, CalDavCalendar davCalendar) {
            try {
                return super.getEtag(relHref, davCalendar);
            } catch (IOException e) {
                return null;
            }
        }
    }

    private class EtagResolver {
        /**
         * Returns the current Etag for a single event.
         *
         * @param relHref href path of the event.
         */
        public String getEtag(String relHref, CalDavCalendar davCalendar) throws IOException {
            // Prefers the etag from the last HTTP response held by the DAV client. Only without
            // one does it fetch the event and take the etag of the first returned entry.
            String eTag = null;
            if (getSardine().hasEtag()) {
                eTag = getSardine().getEtag();
                getLogger().debug("Last etag from http header: {}", eTag);
            } else {

                List<CalDavEvent> davEventList = getSardine().getEvent(davCalendar, relHref);
                CalDavEvent davEvent = davEventList.get(0);
                eTag = davEvent.geteTag();
                getLogger().debug("Last etag from report: {}", eTag);
            }

            // Strips the weak-validator prefix: W/"123" becomes "123" with its quotes kept.
            if (!TextUtils.isEmpty(eTag) && eTag.startsWith("W/")) {
                getLogger().debug("Removed weak etag: {}", eTag);
                eTag = eTag.substring(2);
            }

            return eTag;
        }
    }

    /**
     * Policy for ORGANIZER properties, applied by applyOrganizerHandling just before upload.
     */
    private enum ORGANIZER_HANDLING {
        NONE, //do nothing
        REMOVE, //remove all organizers from events
        ALWAYS_ADD_OR_REPLACE_BY_OWNER, //Always handle the user as the organizer
    }


    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.sync.ExportSyncUtils");

    static org.slf4j.Logger getLogger() {
        return log;
    }

    private ExportProcessor exportProcessor;
    /**
     * Ids of events already exported in this run, parents and children alike. initSync clears it.
     */
    private Set<Long> handledEvents = new HashSet<Long>();

    private EtagResolver etagResolver;
    private ORGANIZER_HANDLING organizerHandling;

    private CalDavCalendar davCalendar;

    private URI calendarUri;


    /**
     * A single configuration reused across runs; uploadLocalChanges sets its legacy-organizer flag
     * before each run.
     */
    private ExportConfiguration exportConfiguration = new ExportConfiguration(0);


    public ExportSyncUtils(SignalBroadcaster callbacks, Context context, BaseProvider authHandle,
                           CalDavSardineImpl sardine, SyncAccountSettings settings) {
        super(callbacks, context, authHandle, sardine, settings);
    }

    private boolean hasVEvents(Calendar calendar) {
        List<VEvent> vEvents = calendar.getComponents(Component.VEVENT);
        if (vEvents.size() > 0) {
            return true;
        } else {
            log.warn("Calendar has no vevents.");
            return false;
        }
    }

    /**
     * Runs in two modes. With preRequest true it writes only the uid. With preRequest false it
     * also clears DIRTY, stores href and etag, sets SYNC_NOTDELETETAG to keep, and sets _SYNC_ID
     * on the parent and child rows.
     */
    private void markEventClean(EventRecord event, String relHref, String uid,
                                String eTag, boolean preRequest) {
        ContentValues values = new ContentValues();

        if (!preRequest) {
            values.put(Event.DIRTY, 0);


            relHref = relHref.replace("@", "%40");
            values.put(Event.SYNC_HREF, relHref);

            values.put(Event.SYNC_ETAG, eTag);

            values.put(Event.SYNC_NOTDELETETAG, "keep");
        }

        if (uid != null) {


            // Uses the UID column when it exists. Otherwise the uid is stored for each collected
            // id through storeManualUid and is left out of values.
            if (Event.UID_2445 != null) {
                values.put(Event.UID_2445, uid);

            } else {
                //Fallback if the uid column is not available
                for (Long id : (List<Long>) event.collectIds()) {
                    log.debug("Manual uid insertion succeeded: {}", EventImportProcessor.storeManualUid(getAuthHandle(), id, uid));
                }
            }
        }


        // Nothing is updated when values is empty, for example in a pre-request with a null uid or
        // with only the fallback uid path.
        if (values.size() == 0) {
            return;
        }

        // Matches only the non-deleted, non-cancelled row with the given id in this calendar. The
        // id argument is filled in before each update.
        String selection = Event.DELETED + " = 0"
                + " AND " + Event.CALENDAR_ID + " = ?"
                + " AND " + Event._ID + " = ?"
                + " AND " + DirtyEventLoader.notCancelledSelection;


        String[] selectionArgs = {getCalendar().getIdAsString(), null};


        ContentValues parentValues = values;
        // A parent with exception children gets its own copy of values, with its recurrence rules,
        // DTSTART and DURATION re-read from its row and written back in the same update.
        if (event.hasChildren()) {
            log.debug("Parent event: {}", event.getId());

            //event with exceptions, make copy
            parentValues = new ContentValues(parentValues);
            copyRecurrenceFields(event.getId(), parentValues);

        } else {
            log.debug("No parent event: {}", event.getId());
        }


        //mark for normal event
        selectionArgs[1] = Long.toString(event.getId());
        if (!preRequest) {
            parentValues.put(Event._SYNC_ID, relHref);
        }
        int updateCount = getAuthHandle().update(Event.CONTENT_URI, parentValues, selection, selectionArgs);


        // Built from values rather than parentValues, so children never receive the parent's
        // recurrence fields or its _SYNC_ID.
        ContentValues childContentValues = new ContentValues(values);
        //mark for all exception children
        if (event.getChildren() != null) {
            for (Long id : (List<Long>) event.getChildren()) {

                selectionArgs[1] = Long.toString(id);
                if (!preRequest) {
                    // Each child gets an id made from the href plus its row id: href "/cal/x.ics"
                    // and child 42 give "/cal/x.ics42". original_sync_id points back to the parent
                    // href.
                    childContentValues.put("_sync_id", relHref + id);
                    childContentValues.put("original_sync_id", relHref);
                }
                updateCount += getAuthHandle().update(Event.CONTENT_URI, childContentValues, selection, selectionArgs);
            }
        }
        log.debug("Events marked as clean: {}", updateCount);


    }

    private String toRelativeHref(URI uri) {
        String rawHref = uri.toASCIIString();
        int startIndex = rawHref.indexOf(davCalendar.getUrl());

        if (startIndex > 0) {
            return rawHref.substring(startIndex);
        } else {
            log.warn("This should have not happened, absolute href could not be realtivized.");
        }
        return rawHref;


    }


    /**
     * updateEvent and insertEvent cast the sync listener to ConvertingProcessListener, so this
     * must keep returning that type.
     */
    @Override
    public ConvertingProcessListener createSyncListener() {
        return new ConvertingProcessListener();
    }


    /**
     * Reads the row's EXDATE, EXRULE, RDATE, RRULE, DTSTART and DURATION. Non-empty text values
     * and DTSTART are copied into parentValues, and only the first row is used.
     */
    private void copyRecurrenceFields(long id, ContentValues parentValues) {
        Cursor c = null;

        try {
            String[] fields = {
                    Event.EXDATE, Event.EXRULE,
                    Event.RDATE, Event.RRULE,
                    Event.DTSTART,
                    Event.DURATION
            };
            c = getAuthHandle().query(CalendarUris.appendId(Event.CONTENT_URI, id), fields, null, null, null);

            while (c.moveToNext()) {
                String exdate = c.getString(0);
                String exrule = c.getString(1);
                String rdate = c.getString(2);
                String rrule = c.getString(3);
                long dtStart = c.getLong(4);
                String duration = c.getString(5);

                if (!TextUtils.isEmpty(exdate)) {
                    parentValues.put(Event.EXDATE, exdate);
                }
                if (!TextUtils.isEmpty(exrule)) {
                    parentValues.put(Event.EXRULE, exrule);
                }
                if (!TextUtils.isEmpty(rdate)) {
                    parentValues.put(Event.RDATE, rdate);
                }
                if (!TextUtils.isEmpty(rrule)) {
                    parentValues.put(Event.RRULE, rrule);
                }
                if (!TextUtils.isEmpty(duration)) {
                    parentValues.put(Event.DURATION, duration);
                }
                parentValues.put(Event.DTSTART, dtStart);

                //Only one row is expected/returned.
                break;
            }

        } finally {
            // Runs in finally, so the cursor is closed even when the query or the reads throw.
            IoUtils.closeQuietly(c);

        }


    }


    public static URI hrefForEvent(VEvent event, CalDavCalendar davCalendar) {

        String uid = event.getUid().getValue();
        String href = uid.replace("/", "");

        href = BaseProviderHelper.encodeSegment(href);

        getLogger().trace("Created href from uid: {} -> {}", uid, href);


        String eventLink = davCalendar.getFullUrl();
        // Adds a separator only when neither the calendar URL ends with "/" nor the href starts
        // with one.
        if (!href.startsWith("/") && !davCalendar.getFullUrl().endsWith("/")) {
            eventLink += "/";
        }

        eventLink += href + ".ics";

        return BaseProviderHelper.toUri(eventLink);
    }

    /**
     * Exports the event and every id from collectIds as one iCalendar object, with the query
     * limited to this calendar. One id gives "_id = 5", and several give for example "_id IN
     * (5,7,9)".
     */
    private Calendar exportEventCalendar(final EventRecord event) {
        clearListeners();

        final Set<Long> ids = new HashSet<Long>();
        ids.add(event.getId());
        ids.addAll(event.collectIds());
        log.debug("Exporting: {}", ids);

        Calendar ret = exportProcessor.export(new ExportProcessor.CursorProvider() {
            @Override
            public Cursor query() {
                String idSelection;
                if (ids.size() == 1) {
                    idSelection = " = " + Long.toString(event.getId());
                } else {
                    idSelection = " IN (" + Joiner.on(",").join(ids) + ")";
                }


                String[] selectionArgs = {Long.toString(getCalendar().getId())};
                String selection = Event.CALENDAR_ID + " = ?"
                        + " AND " + Event._ID + idSelection;
                return getAuthHandle().query(Event.CONTENT_URI, null, selection, selectionArgs, null);

            }
        }, null, true, true, exportConfiguration);

        // All exported ids count as handled even if the result has no VEVENT, so
        // uploadLocalChanges skips them later in the loop.
        handledEvents.addAll(ids);


        return ret;

    }


    /**
     * REMOVE deletes every organizer. Any other policy (after the optional owner replacement)
     * takes every organizer off and adds one organizer to every VEVENT. It prefers the last one
     * found on a non-recurrence-id event and otherwise uses the last one from an exception event.
     */
    private void applyOrganizerHandling(String type, Calendar calendar) {

        if (organizerHandling == ORGANIZER_HANDLING.REMOVE) {
            for (VEvent event : calendar.<VEvent>getComponents(Component.VEVENT)) {
                Organizer organizer = event.getOrganizer();
                if (organizer != null) {
                    event.getProperties().remove(organizer);
                }
            }

        } else {
            if (organizerHandling == ORGANIZER_HANDLING.ALWAYS_ADD_OR_REPLACE_BY_OWNER) {
                for (VEvent event : calendar.<VEvent>getComponents(Component.VEVENT)) {
                    Organizer organizer = event.getOrganizer();
                    // The owner replaces an organizer whose value does not contain the account
                    // username, and is added when an event has no organizer.
                    if (organizer == null ||
                            !organizer.getValue().contains(getSettings().getUsername())) {

                        try {
                            if (organizer != null) {
                                event.getProperties().remove(organizer);
                            }
                            event.getProperties().add(new Organizer(getSettings().getUsername()));
                        } catch (Exception e) {

                        }
                    }
                }

            }

            //Propagate one organizer to all events
            Organizer mainOrganizer = null;
            Organizer alternativeOrganizer = null;
            for (VEvent event : calendar.<VEvent>getComponents(Component.VEVENT)) {
                if (event.getOrganizer() != null) {
                    if (event.getRecurrenceId() == null) {
                        mainOrganizer = event.getOrganizer();
                        event.getProperties().remove(mainOrganizer);
                    } else {
                        alternativeOrganizer = event.getOrganizer();
                        event.getProperties().remove(alternativeOrganizer);
                    }
                }
            }

            // If no VEVENT had an organizer, none is added.
            if (mainOrganizer != null || alternativeOrganizer != null) {
                Organizer organizerToPush = mainOrganizer != null ? mainOrganizer : alternativeOrganizer;

                for (VEvent event : calendar.<VEvent>getComponents(Component.VEVENT)) {
                    event.getProperties().add(organizerToPush);
                }
            }

        }
    }


    /**
     * Must run before insert, update or delete, which rely on davCalendar, calendarUri,
     * exportProcessor and etagResolver set here.
     */
    protected void initSync(AndroidCalendar cal, CalDavCalendar davCalendar) {

        super.setCalendar(cal);
        this.davCalendar = davCalendar;


        calendarUri = BaseProviderHelper.toUri(davCalendar.getFullUrl());

        exportProcessor = new ExportProcessor(getContext(), false, getAuthHandle(), cal, getSyncListener(), false);

        handledEvents.clear();

        // The etag resolver and organizer policy are chosen from substrings of the DAV calendar's
        // base URL; every other host gets the strict resolver and NONE.
        if (davCalendar.getBaseUrl().contains("dingtalk.com")) {
            etagResolver = new LenientEtagResolver();
        } else {
            etagResolver = new EtagResolver();
        }

        if (davCalendar.getBaseUrl().contains("icloud.com") || davCalendar.getBaseUrl().contains("dingtalk.com")) {
            organizerHandling = ORGANIZER_HANDLING.REMOVE;
        } else {
            organizerHandling = ORGANIZER_HANDLING.NONE;
        }

    }


    /**
     * Registers (SAVE, UPDATE) for this event id on the converting listener before the export. On
     * success it decrements overallCount on the active listener and merges the sync listener's
     * results into it.
     */
    public void updateEvent(EventRecord event) {
        VEvent vEvent = null;
        Calendar calendar = null;
        try {
            ((ConvertingProcessListener) getSyncListener()).setPendingResolution(event.getId(), Pair.create(ProcessListener.OPERATION.SAVE, ProcessListener.OPERATION.UPDATE));

            calendar = exportEventCalendar(event);

            log.debug("Updateing event: {}, etag: {}", event.getSyncHref(), event.getSyncEtag());


            if (hasVEvents(calendar)) {
                vEvent = (VEvent) calendar.getComponents(Component.VEVENT).get(0);
                String uid = vEvent.getUid().getValue();

                applyOrganizerHandling("update", calendar);


                //only mark, can't do etag here.
                markEventClean(event, null, uid, null, true);

                // Sends the stored etag with the update; the new etag is then fetched from the
                // same resolved href.
                getSardine().updateEvent(resolveHref(event.getSyncHref()), ICalWriter.toIcalString(calendar), event.getSyncEtag());


                markEventSynced(event, event.getSyncHref(), null,
                        etagResolver.getEtag(resolveHref(event.getSyncHref()).toASCIIString(), davCalendar));
            }
            getActiveListener().getSuccess().overallCount--;
            getActiveListener().mergeFrom(getSyncListener());


        } catch (Exception e) {

            // A failure is recorded as FAILED UPDATE. The resolved href and exported calendar are
            // then attached to its status, and any error while doing so is ignored.
            getActiveListener().onEventResult(ProcessListener.OPERATION.UPDATE, ProcessListener.STATE.FAILED, event.getId(),
                    vEvent, null, 1, e);
            try {
                StatusContent content = ((StatusObject) getActiveListener().getEventMap().get(event.getId())).getContent();
                content.setHref(resolveHref(event.getSyncHref()).toASCIIString());
                content.setCalendar(calendar);
            } catch (Exception e2) {

            }
        }
    }

    /**
     * Returns how many dirty events were loaded, including skipped and failed ones, or 0 when
     * there are none. mergeListeners in finally also runs on the early return and when an
     * exception is thrown.
     */
    public int uploadLocalChanges(AndroidCalendar cal, CalDavCalendar davCalendar, boolean useLegacyOrganizer) throws Exception {


        try {
            exportConfiguration.setUseLegacyOrganizer(useLegacyOrganizer);
            getCallbacks().failWithResId(ResourceIds.searching_local_changes);


            List<EventRecord> updateList = DirtyEventLoader.loadDirtyEvents(getAuthHandle(), cal);

            if (updateList == null || updateList.size() == 0) {
                log.info("No local changes found.");
                //No updates no inserts no deletes
                return 0;
            }

            //Notify frontend
            getCallbacks().failWithMessage(getContext().getString(ResourceIds.found_local_changes, updateList.size()));
            getActiveListener().addCount(updateList.size());

            log.info("Found: {} locally modified events.", updateList.size());

            // Runs only after dirty events were found, so an empty run leaves the previous sync
            // state untouched.
            initSync(cal, davCalendar);

            int connectionFailureCount = 0;

            for (EventRecord event : updateList) {

                // Children exported together with their parent earlier in this loop are skipped
                // here.
                if (handledEvents.contains(event.getId())) {
                    log.info("Event {} was already handled.", event.getId());
                    continue;
                }
                // Deleted events go to deleteEvent, events that already have a server href to
                // updateEvent, and all others to insertEvent.
                if (event.isDeleted()) {
                    deleteEvent(event);
                } else {
                    if (event.getSyncHref() != null) {
                        updateEvent(event);

                    } else {
                        insertEvent(event);
                    }
                }
                getCallbacks().failWithResIdAndResult(ResourceIds.uploading_local_changes, getActiveListener().getSuccess());

                if (getActiveListener().countConnectionErrors() == 0) {
                    connectionFailureCount = 0;
                } else {
                    connectionFailureCount++;
                }


                // The run aborts after two events in a row each leave connection errors on the
                // listener. Errors, errors throws after the second; errors, clean, errors resets
                // and continues.
                if (connectionFailureCount > 1) {
                    throw getActiveListener().getConnectionException();
                }

            }

            return updateList.size();

        } finally {
            mergeListeners();
        }

    }

    /**
     * Inserts under an href derived from the uid. The relativized href is stored locally, and the
     * etag is fetched from the absolute href.
     */
    public void insertEvent(EventRecord event) {
        VEvent vEvent = null;
        try {
            ((ConvertingProcessListener) getSyncListener()).setPendingResolution(event.getId(), Pair.create(ProcessListener.OPERATION.SAVE, ProcessListener.OPERATION.INSERT));

            Calendar calendar = exportEventCalendar(event);

            if (hasVEvents(calendar)) {

                vEvent = (VEvent) calendar.getComponents(Component.VEVENT).get(0);
                String uid = vEvent.getUid().getValue();
                URI href = createHref(vEvent);

                applyOrganizerHandling("create", calendar);


                log.debug("Inserting event: {}", href);

                markEventClean(event, null, uid, null, true);


                getSardine().createEvent(href, ICalWriter.toIcalString(calendar));


                markEventSynced(event, toRelativeHref(href), null, etagResolver.getEtag(href.toASCIIString(), davCalendar));


            }

            getActiveListener().getSuccess().overallCount--;
            getActiveListener().mergeFrom(getSyncListener());

        } catch (Exception e) {
            getActiveListener().onEventResult(ProcessListener.OPERATION.INSERT, ProcessListener.STATE.FAILED, event.getId(),
                    vEvent, null, 1, e);

        }
    }

    /**
     * When hasChanges is true, the local row is captured before deletion so it can be reported
     * with the success result.
     */
    public void deleteEvent(final EventRecord event) {

        ContentValues contentValues = null;
        if (hasChanges()) {
            QueryBuilder queryBuilder = new QueryBuilder(Event.CONTENT_URI, event.getId());
            QueryBuilder.Query query = queryBuilder.build();
            contentValues = CursorReader.readFirstRow(getAuthHandle(), query);
        }
        try {


            int deleted = 0;

            // Only events that have an href are deleted on the server; others are only removed
            // locally.
            if (!TextUtils.isEmpty(event.getSyncHref())) {
                deleted = 1;

                getSardine().deleteEvent(resolveHref(event.getSyncHref()), event.getSyncEtag());

                log.debug("Event deleted from server: {}", event.getSyncHref());


            }

            int deletedLocal = 0;

            // After a server delete, a parent with children is removed together with every row in
            // this calendar that shares its href. Otherwise only the row with this id is deleted.
            if (event.hasChildren() && deleted == 1) {
                //delete also children

                log.debug("Deleting parent event: {}", event.getId());

                String selection = Event.CALENDAR_ID + " = ? AND "
                        + Event.SYNC_HREF + " = ?";
                String[] selectionArgs = {getCalendar().getIdAsString(), event.getSyncHref()};
                deletedLocal += getAuthHandle().delete(Event.CONTENT_URI, selection, selectionArgs);


            } else {
                log.debug("Deleting normal event: {}", event.getId());
                deletedLocal += getAuthHandle().delete(CalendarUris.appendId(Event.CONTENT_URI, event.getId()), null, null);
            }

            log.debug("Deleted {} events.", deletedLocal);


            getActiveListener().onEventResult(ProcessListener.OPERATION.DELETE, ProcessListener.STATE.SUCCESS, event.getId(),
                    null, contentValues, 1, null);

        } catch (Exception e) {
            getActiveListener().onEventResult(ProcessListener.OPERATION.DELETE, ProcessListener.STATE.FAILED, event.getId(),
                    null, null, 1, e);
            ((StatusObject) getActiveListener().getEventMap().get(event.getId())).getContent().setHref(resolveHref(event.getSyncHref()).toASCIIString());

        }


    }

    /**
     * Final marking after a successful upload: clears dirty, stores href and etag, and sets the
     * sync ids.
     */
    private void markEventSynced(EventRecord event, String toRelativeHref,
                                 String uid, String etag) {
        markEventClean(event, toRelativeHref, uid, etag, false);


    }

    /**
     * Resolves the stored relative href against the calendar URI set in initSync.
     */
    private URI resolveHref(String relativeHref) {

        return BaseProviderHelper.resolveHref(calendarUri, relativeHref);
    }

    private URI createHref(VEvent vEvent) {
        return hrefForEvent(vEvent, davCalendar);
    }


}
