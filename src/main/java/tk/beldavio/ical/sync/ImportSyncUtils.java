/*
 * Pulls events from a CalDAV calendar into the local Android calendar provider. importEvents lists
 * the remote events, either incrementally through the stored sync token or by a full listing that
 * can be limited to a date range. On a full listing, every local event of the calendar is first
 * tagged "delete" and the unchanged ones are retagged "keep". Each remote event is then skipped,
 * updated or inserted according to findLocalEventId; server-side deletions are removed locally.
 * New or changed events are fetched in batches by loadEvents and handed to insertOrUpdateEvent,
 * which parses the iCalendar text and feeds the InsertProcessor. prepareImport must run before
 * importEvents, because it sets the calendar, processor, parser and preprocessor that loading
 * uses.
 */
package tk.beldavio.ical.sync;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import de.ralrenor.sardine.impl.CalDavSardineImpl;
import de.ralrenor.sardine.impl.SardineException;
import de.ralrenor.sardine.impl.handler.caldav.InvalidResponseException;
import de.ralrenor.sardine.model.caldav.CalDavCalendar;
import de.ralrenor.sardine.model.caldav.CalDavEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.io.IoUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.fortuna.ical4j.model.Calendar;

import tk.beldavio.ical.exceptions.EmptyEventBodyException;
import tk.beldavio.ical.model.CalendarFixer;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.model.SyncAccountSettings;
import tk.beldavio.ical.model.SyncRange;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.Event;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.InsertProcessor;
import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.ical.processor.StatusObject;
import tk.beldavio.ical.processor._import.ImportConfiguration;

import app.signal.SignalBroadcaster;

import app.support.CalendarUris;

import app.support.CursorReader;

import app.resources.ResourceIds;

import app.provider.proxy.BaseProvider;

import app.calendar.importer.CalDavValueWriter;

import query.QueryBuilder;

public class ImportSyncUtils extends SyncTaskBase {

  private static final Logger LOG = LoggerFactory.getLogger("tk.beldavio.ical.sync.ImportSyncUtils");

  /**
   * Import options shared by every event of the session; insertOrUpdateEvent presets or resets the
   * event id on it before each single import.
   */
  private ImportConfiguration importConfig;
  /**
   * Null until initializeImport runs, which is why mergeListeners checks it.
   */
  private InsertProcessor processor;
  private CalDavValueWriter eventPreprocessor;
  private TimeZoneAwareCalendarBuilder icalParser;

  public ImportSyncUtils(SignalBroadcaster callbacks, Context context, BaseProvider proxy,
                         CalDavSardineImpl sardine, SyncAccountSettings syncAccountSettings) {
    super(callbacks, context, proxy, sardine, syncAccountSettings);

    configureImport();
  }

  /**
   * Called from the constructor; the CalDAV-specific options (caldav flag, event listener, default
   * time zone) are added later in initializeImport.
   */
  private void configureImport() {
    importConfig = new ImportConfiguration();

    importConfig.setUseAttendees(true);

    importConfig.setDontUseExtendedSearch(true);

    importConfig.setSkipUselessUpdates(false);
    importConfig.setSkipInsertCheck(PreferencesGen.getInstance(getContext()).isSkipInsertCheck());

  }

  /**
   * Returns -2 when a local row of this calendar, matched by the relative or the fixed href, has
   * the same etag (nothing to do). Returns that row's id when the etag differs (update), and -1
   * when no row matches (insert). Example: a row stored under the fixed href with an equal etag
   * yields -2, and the finally block still rewrites its SYNC_HREF to the relative href.
   */
  private long findLocalEventId(CalDavEvent ev) {
    Cursor foundLocals = null;

    List<Long> updateSyncHref = null;

    try {
      foundLocals = new QueryBuilder()
          .setUri(Event.CONTENT_URI)
          .setProjection(Event._ID, Event.SYNC_ETAG, Event.SYNC_HREF)
          .whereEquals(Event.CALENDAR_ID, getCalendar().getId())
          .andGroupEquals(Event.SYNC_HREF, ev.getRelativeHref())
          .orEquals(Event.SYNC_HREF, ev.getFixedRelativeHref())
          .endGroup()
          .build()
          .query(getAuthHandle());
      // Both branches return, so only the first matching row is ever examined.
      while (foundLocals.moveToNext()) {
        LOG.debug("Local href: {}, remote href: {}", foundLocals.getString(2), ev.getRelativeHref());
        if (!TextUtils.equals(ev.getRelativeHref(), foundLocals.getString(2))) {
          LOG.trace("Sync href needs update…");
          // the relative href doesn't match, so update the local sync href
          updateSyncHref = new LinkedList<>();
          updateSyncHref.add(foundLocals.getLong(0));
        }

        if (TextUtils.equals(ev.geteTag(), foundLocals.getString(1))) {
          LOG.trace("etags match, no update required.");
          return -2;
        } else {
          LOG.debug("etags don't match, update required: local: {}, remote: {}", foundLocals.getString(1),
              ev.geteTag());

          return foundLocals.getLong(0);
        }
      }
    } finally {
      IoUtils.closeQuietly(foundLocals);

      // Runs after the cursor is closed and even when the loop has already returned, so the href
      // rewrite is not lost on the early returns.
      if (updateSyncHref != null) {
        for (long id : updateSyncHref) {
          new QueryBuilder()
              .setUri(CalendarUris.appendId(Event.CONTENT_URI, id))
              .putString(Event.SYNC_HREF, ev.getRelativeHref())
              .build()
              .update(getAuthHandle());
        }
      }
    }

    return -1;
  }

  /**
   * The batch goes to the calendar authority; the three result slots are logged as success,
   * overall and failed counts.
   */
  private void markEventsToKeep(ArrayList<ContentProviderOperation> keepTagOperations) {
    if (keepTagOperations.isEmpty()) {
      return;
    }
    int[] results = getAuthHandle().countBatchResults("com.android.calendar", keepTagOperations);
    LOG.debug("Marked events to keep: success: {}, overall marked: {}, failed: {}",
        new Object[]{results[0], results[1], results[2]});
  }

  /**
   * Status 400 or 404 from the server, and an unparsable multiget response, are only logged, so
   * loadEvents goes on to fetch each missing body one by one. Every other failure is rethrown to
   * the caller.
   */
  private void handleMultigetFailure(Exception e) throws Exception {
    if (e instanceof SardineException) {
      int code = ((SardineException) e).getStatusCode();
      if (code == 400 || code == 404) {
        LOG.warn("Multiget batch retrieval failed: {}", e.getMessage());
        return;
      }
      throw e;
    } else if (e instanceof InvalidResponseException) {
      LOG.warn("Multiget batch retrieval failed: {}", e.getMessage());
      return;
    } else {
      throw e;
    }
  }

  /**
   * Each pair holds the local id (-1 for insert) and the remote event whose body is still to be
   * fetched.
   */
  private void loadEvents(CalDavCalendar calendarResource, List<Pair<Long, CalDavEvent>> loadFromServer) throws Exception {

    if (loadFromServer.size() == 0) {
      LOG.trace("Nothing to load from server.");
      return;
    }

    try {
      // One multiget request is meant to fill the bodies of the whole batch; the transformed list
      // passes on only the events, not the local ids.
      getSardine().getMultiEventBodies(calendarResource,
          Lists.transform(loadFromServer, new Function<Pair<Long, CalDavEvent>, CalDavEvent>() {
            @Override
            public CalDavEvent apply(Pair<Long, CalDavEvent> input) {
              return input.second;
            }
          })
      );
    } catch (Exception ex) {
      handleMultigetFailure(ex);
    }

    for (Pair<Long, CalDavEvent> locAndEvent : loadFromServer) {
      long localId = locAndEvent.first;
      CalDavEvent ev = locAndEvent.second;

      // Events still without a body after the multiget get a single-event fetch; if that throws,
      // the event is skipped.
      if (TextUtils.isEmpty(ev.getVevent())) {
        try {
          getSardine().getEventBodyFallback(ev);
        } catch (Exception e) {
          LOG.warn("Found empty event body: [{}]->[{}]->[{}]",
              new Object[]{getSettings().getIgnoreEmptyBodies(),
                  ev.getAbsoluteHref(),
                  ev.getRelativeHref()});
          // When empty bodies are not ignored, the skipped event is recorded as one failed INSERT,
          // even if it would have been an update.
          if (!getSettings().getIgnoreEmptyBodies()) {
            getActiveListener().onEventRaw(ProcessListener.OPERATION.INSERT, ProcessListener.STATE.FAILED,
                ev.getAbsoluteHref(), null, 1, new EmptyEventBodyException(e));
          }
          continue;
        }
      }

      LOG.debug("{} event locally: {}", localId == -1L ? "insert" : "update",
          ev.getRelativeHref());
      insertOrUpdateEvent(localId, ev);
      // Drops the body once it has been imported, so a long batch does not keep every body in
      // memory.
      ev.setVevent(null); // clear up memory…
    }

    getCallbacks().failWithResIdAndResult(ResourceIds.LOAD_EVENTS_ERROR, getActiveListener()
        .getSuccess());
  }

  /**
   * Builds an update, not yet applied, that sets the keep tag on rows of this calendar with
   * exactly this href; markEventsToKeep applies the collected operations in one batch.
   */
  private ContentProviderOperation buildKeepTagOperation(String uri) {
    return new QueryBuilder()
        .setUri(Event.CONTENT_URI)
        .whereEquals(Event.SYNC_HREF, uri)
        .andEquals(Event.CALENDAR_ID, getCalendar().getId())
        .build()
        .newUpdateBuilder(getAuthHandle()).withValue(Event.SYNC_NOTDELETETAG, "keep")
        .build();
  }

  /**
   * Writes the tag into SYNC_NOTDELETETAG of every event of the current calendar. It is used with
   * "delete" before a full refresh and with "keep" to undo that tagging when the sync fails.
   */
  private void tagEventsForDeletion(String tag) {
    int numDeleted = new QueryBuilder()
        .setUri(Event.CONTENT_URI)
        .whereEquals(Event.CALENDAR_ID, getCalendar().getId())
        .putString(Event.SYNC_NOTDELETETAG, tag)
        .build()
        .update(getAuthHandle());
    if (numDeleted > 0) {
      LOG.debug("Events tagged for deletion, {}", numDeleted);
    }
  }

  /**
   * A local id other than -1 means update; the single import's outcome is reported to the active
   * listener under that operation.
   */
  private void insertOrUpdateEvent(long localId, CalDavEvent ev) {
    ProcessListener.OPERATION op =
        localId == -1L ? ProcessListener.OPERATION.INSERT : ProcessListener.OPERATION.UPDATE;

    try {
      clearListeners();

      if (localId != -1L) {
        // Bodies containing RECURRENCE-ID are imported without a preset id, even when a local row
        // matched. Other updates preset the matched local id on the configuration.
        if (ev.getVevent().contains("RECURRENCE-ID")) {
          LOG.debug("Wont preset id.");
          importConfig.resetEventId();
        } else {
          LOG.debug("Presetting event id: {}", localId);
          importConfig.setEventId(localId);
        }
      } else {
        importConfig.resetEventId();
      }

      // The preprocessor is the configuration's event listener (set in initializeImport), so it
      // must receive the current event before the import runs.
      eventPreprocessor.setCalDavEvent(ev);
      Calendar cal = icalParser.parseCalendar(ev.getVevent());
      CalendarFixer.fixIt(cal);

      processor.importFromCalendar(getCalendar(), cal, null, importConfig);

      // On failure, each status recorded by the sync listener is forwarded to the active listener
      // as a failure carrying this event's href and body.
      if (getSyncListener().getSuccess().getFailedCount() > 0) {
        for (StatusObject error : (List<StatusObject>) getSyncListener().getEvents()) {
          getActiveListener().onEventRaw(op, ProcessListener.STATE.FAILED,
              ev.getAbsoluteHref(), ev.getVevent(), 1, error.getException());
        }
      } else {
        // importEvents already added one per loaded event to the active listener through addCount.
        getActiveListener().getSuccess().overallCount--; // decrement by one, this counting is handled by the import…
        getActiveListener().mergeFrom(getSyncListener());
      }
    } catch (Exception e) {
      // Any exception, such as a parse error, is recorded as a failure of this event only and is
      // not rethrown, so the rest of the batch still loads.
      getActiveListener().onEventRaw(op, ProcessListener.STATE.FAILED, ev.getAbsoluteHref(),
          ev.getVevent(), 1, e);
    }
  }

  /**
   * Returns the number of events sent for loading plus the number of server-side deletions, not
   * the number that succeeded. numServerBatch must be positive, since Guava's Lists.partition
   * rejects sizes below one.
   */
  public int importEvents(CalDavCalendar calendarResource, AndroidCalendar androidCalendarResource,
                          int numServerBatch, SyncAccountSettings settings) throws Exception {
    SyncRange syncRange = settings.getSyncRange();

    List<CalDavEvent> events = null;

    boolean syncTokenSupported = false;

    // The incremental path is tried only when no sync range is set and the local calendar already
    // has a token.
    if (syncRange == null && !TextUtils.isEmpty(androidCalendarResource.getSyncToken())) {
      try {
        Pair<List<CalDavEvent>, String> resultPair = getSardine()
            .getEventsWithSyncToken(calendarResource, androidCalendarResource.getSyncToken());

        events = resultPair.first;

        LOG.debug("Setting sync token from {} to {}", getCalendar().getSyncToken(), resultPair.second);
        // An empty new token leaves the calendar's previous token in place.
        if (!TextUtils.isEmpty(resultPair.second)) {
          calendarResource.setSyncToken(resultPair.second);
        }
        syncTokenSupported = true;
      } catch (Exception e) {
        // A failed token request is only logged; syncTokenSupported stays false, so the full
        // listing below runs instead.
        LOG.warn("Retrieving sync token failed…", e);
      }
    }

    boolean markedForDeletion = false;


    // do a normal refresh
    if (!syncTokenSupported) {
      if (settings.getSyncRange() != null) {
        events = getSardine().getEventsInRange(calendarResource, settings.getSyncRange().getDaysBack(),
            settings.getSyncRange().getDaysFuture());
      } else {
        events = getSardine().getEvents(calendarResource);
      }

      // Tagging happens before the loop, so an event that ends up neither kept nor reloaded keeps
      // the "delete" tag.
      tagEventsForDeletion("delete");

      markedForDeletion = true;
    }

    try {
      List<Pair<Long, CalDavEvent>> loadFromServer = new LinkedList<>();
      List<CalDavEvent> deletedEvents = new LinkedList<>();
      ArrayList<ContentProviderOperation> keepTagOperations = new ArrayList<>();

      for (CalDavEvent ev : events) {
        if (ev.isDeleted()) {
          deletedEvents.add(ev);
          continue;
        }

        long localId = findLocalEventId(ev);

        // new or changed events are loaded from the server
        if (localId != -2) {
          loadFromServer.add(new Pair<>(localId, ev));
        } else if (!syncTokenSupported) {
          keepTagOperations.add(buildKeepTagOperation(ev.getRelativeHref()));
        }
      }

      getActiveListener().addCount(loadFromServer.size());

      for (CalDavEvent ev : deletedEvents) {
        QueryBuilder.Query toDelete = new QueryBuilder().setUri(Event.CONTENT_URI)
            .whereEquals(Event.CALENDAR_ID, getCalendar().getId())
            .andGroupEquals(Event.SYNC_HREF, ev.getRelativeHref())
            .orEquals(Event.SYNC_HREF, ev.getFixedRelativeHref())
            .endGroup().build();

        ContentValues cvOfEvent = null;

        // The row is read before deleting only when hasChanges() is true, so the reported result
        // can carry the deleted row's values; otherwise only the href is reported.
        if (hasChanges()) {
          cvOfEvent = CursorReader.readFirstRow(getAuthHandle(), toDelete);
        }

        int deleted = toDelete.delete(getAuthHandle());

        if (deleted > 0) {
          if (cvOfEvent == null) {
            getActiveListener().onEventRaw(ProcessListener.OPERATION.DELETE,
                ProcessListener.STATE.SUCCESS, ev.getAbsoluteHref(), null, 1, null);
          } else {
            getActiveListener().onEventResult(ProcessListener.OPERATION.DELETE, ProcessListener.STATE.SUCCESS,
                cvOfEvent.getAsLong(Event._ID), null, cvOfEvent, 1, null);
          }
        }
      }

      // Keep tags are applied after the deletions and before any event is reloaded.
      markEventsToKeep(keepTagOperations);

      // Example: 250 events with numServerBatch 100 give batches of 100, 100 and 50, each loaded
      // in turn.
      for (List<Pair<Long, CalDavEvent>> eventsBatch : Lists.partition(loadFromServer, numServerBatch)) {
        loadEvents(calendarResource, eventsBatch);
      }
      return loadFromServer.size() + deletedEvents.size();
    } catch (Exception e) {
      // only restore the deletion tag if events were tagged for deletion
      if (markedForDeletion) {
        LOG.warn("Syncing to server failed, will unmark events from deletion…");
        tagEventsForDeletion("keep");
      }
      throw e;
    }
  }

  /**
   * The processor is finished first so that its results reach the listeners before the base class
   * merges them.
   */
  @Override
  public void mergeListeners() {
    if (processor != null) {
      processor.finishProcessing();
    }

    super.mergeListeners();
  }

  /**
   * Must be called before importEvents; note that its parameters come in the reverse order of
   * initializeImport's.
   */
  public void prepareImport(CalDavCalendar calendar, AndroidCalendar androidCalendarResource) {
    initializeImport(androidCalendarResource, calendar);

    getCallbacks().failWithResId(ResourceIds.IMPORT_ERROR);
  }

  /**
   * Creates a new processor bound to the sync listener on each call; insertOrUpdateEvent reads
   * that same listener's failures after each import. The remote calendar's default VTIMEZONE is
   * stored for the import.
   */
  protected void initializeImport(AndroidCalendar calendar, CalDavCalendar calendarResource) {
    super.setCalendar(calendar);

    processor = new InsertProcessor(getContext(), false, getAuthHandle(), getSyncListener(), false);

    icalParser = new TimeZoneAwareCalendarBuilder();
    eventPreprocessor = new CalDavValueWriter();
    importConfig.setCaldav(true);
    importConfig.setEventListener(eventPreprocessor);
    importConfig.setDefaultVTimezone(calendarResource.getDefaultVTimeZone());
    importConfig.setDontUseExtendedSearch(true);
  }

  /**
   * Supplies a CountingProcessListener, whose success counts and recorded events
   * insertOrUpdateEvent reads.
   */
  @Override
  protected CountingProcessListener createSyncListener() {
    return new CountingProcessListener();
  }
}
