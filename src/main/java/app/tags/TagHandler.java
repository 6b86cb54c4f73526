/*
 * Keeps the import tag properties of one calendar in step with the events delivered by an import.
 * create picks the subclass from the calendar, the constructor fixes the provider used for tag
 * writes, and process runs syncTags. syncTags reads every property named tagName and sorts it
 * against the ids to activate. It then applies one batch of tag changes and a second batch that
 * deletes events that lost the tag. Subclasses decide through mapEventId where a new property is
 * attached, and through usesCorrectTagMethod whether the event id comes from the property row or
 * from its value.
 */
package app.tags;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tk.beldavio.ical.model.ExtendedProperty;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.Event;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.ical.processor._import.ImportConfiguration;

import app.provider.proxy.AccountProvider;
import app.provider.proxy.BaseProvider;

import app.support.CursorReader;

import org.slf4j.Logger;

import app.io.IoUtils;

import query.QueryBuilder;

public abstract class TagHandler {

    /**
     * Extended property name for this calendar's tags; it stays null when the constructor gets a
     * null calendar.
     */
    protected String tagName;
    protected BaseProvider resolver;
    /**
     * Provider for every tag property write; events themselves are read and deleted through
     * resolver.
     */
    protected BaseProvider tagResolver;
    protected ImportConfiguration configuration;
    protected AndroidCalendar calendar;


    protected TagHandler(ImportConfiguration configuration, AndroidCalendar calendar, BaseProvider resolver) {
        this.configuration = configuration;
        this.calendar = calendar;
        this.resolver = resolver;

        // Tag properties are always written through an account provider
        if (!(resolver instanceof AccountProvider)) {
            // The calendar may be null
            if (calendar == null) {
                // Without a calendar the wrapper uses the fixed local account name instead of the
                // calendar's account.
                this.tagResolver = new AccountProvider(resolver, "icalimportexport", AndroidCalendar.ACCOUNT_TYPE_LOCAL);
            } else {
                this.tagResolver = new AccountProvider(resolver, calendar);
            }
        } else {
            this.tagResolver = resolver;
        }

        if (calendar != null) {
            this.tagName = ExtendedProperty.getNameTag(calendar);
        }
    }

    /**
     * Each subclass supplies its own logger, so messages from the shared code go to the subclass
     * logger.
     */
    protected abstract Logger getLog();

    /**
     * Chooses in syncTags whether a property's event id is read from its event id column (true) or
     * parsed from its value (false), and whether the workaround-only deletions run.
     */
    protected abstract boolean usesCorrectTagMethod();

    /**
     * Failures are logged and returned, not thrown, so a failed batch does not stop later batches.
     * Its operations are simply not applied.
     */
    private Exception applyBatch(BaseProvider resolver, String logMessage, ArrayList<ContentProviderOperation> batch) {
        // An empty or null batch skips the provider call and counts as success.
        if (batch == null || batch.size() == 0) return null;

        try {
            resolver.applyBatch(AndroidCalendar.AUTHORITY, batch);
        } catch (Exception e) {
            getLog().error(logMessage, e);
            return e;
        }
        return null;
    }

    /**
     * Calls a method on calendar, so unlike the constructor it needs a non-null calendar; context
     * is only passed on to the workaround subclass.
     */
    public static TagHandler create(ImportConfiguration configuration, AndroidCalendar calendar, BaseProvider resolver, Context context) {
        if (calendar.useCorrectTagMethod()) {
            return new CorrectTagHandler(configuration, calendar, resolver);
        }
        return new WorkaroundTagHandler(configuration, calendar, resolver, context);
    }

    /**
     * One tag property row: the event it tags, the property row id used for updates and deletes,
     * and the tag text taken from the value.
     */
    private class TagEntry {
        private long eventId;
        private long propertyId;
        private String tag;

        public TagEntry(long eventId, long propertyId, String tag) {
            this.eventId = eventId;
            this.propertyId = propertyId;
            this.tag = tag;
        }

        @Override
        public String toString() {
            // Compact form used by the debug log of all existing tags.
            return "DH{" +
                    eventId +
                    ", " + propertyId +
                    ", '" + tag + '\'' +
                    '}';
        }
    }

    /**
     * Worked example with this import's tag T and eventIdsToActivate {1,2,3}: properties (1,T),
     * (2,U), (4,T) and (5,U) leave event 1 active, retag 2 from U to T, insert a new property for
     * 3, delete event 4 unless it started before the ignore window, and keep 5 as an orphan
     * candidate. Tag changes are applied before events are deleted, and a failed batch is only
     * logged, so the second batch still runs.
     */
    private void syncTags(boolean usesCorrectTagMethod, CountingProcessListener listener, List<Long> eventIdsToActivate) {
        List<TagEntry> currentTags = new ArrayList<>();
        Cursor cur = null;
        try {
            cur = new QueryBuilder().setUri(ExtendedProperty.CONTENT_URI)
                    .setProjection(ExtendedProperty.EVENT_ID, ExtendedProperty._ID, ExtendedProperty.VALUE)
                    .whereEquals(ExtendedProperty.NAME, tagName)
                    .build().query(resolver);

            while (cur.moveToNext()) {
                // The value holds the tag and an event id: index 0 is the tag, and index 1 is the
                // event id as text, which must parse as a long in workaround mode.
                String[] valueTag = ExtendedProperty.splitValueTag(cur.getString(2));

                String propTag = valueTag[0];
                // In workaround mode every property sits on the shared holder event, so only the
                // value names the real event.
                long eventId = usesCorrectTagMethod ? cur.getLong(0) : Long.parseLong(valueTag[1]);

                TagEntry tagEntry = new TagEntry(eventId, cur.getLong(1), propTag);
                currentTags.add(tagEntry);
            }
        } finally {
            IoUtils.closeQuietly(cur);
        }

        getLog().debug("[NEW] All existing tags: {}", currentTags);

        // Duplicate ids in the input collapse here, so each event gets at most one new property.
        Set<Long> toOrganizeTags = new HashSet<>(eventIdsToActivate);
        // Event ids that still need a tag property
        Set<Long> toAdd = new HashSet<>(toOrganizeTags);
        List<TagEntry> toActivate = new ArrayList<>();
        List<TagEntry> toOrganize = new ArrayList<>();
        Map<Long, TagEntry> tagProvider = new HashMap<>();

        Set<Long> importEventsIdsWithNewTag = new HashSet<>();
        Set<Long> activeEventsIds = new HashSet<>();

        Set<Long> pastEventIds;
        // A zero or negative duration disables the window and leaves pastEventIds null.
        if (configuration.getTagIgnoreDurationInMs() > 0) {
            pastEventIds = new HashSet<>();
            // Events of this calendar that start earlier than now minus the duration count as
            // past; with a duration of 3600000 ms, an event that began two hours ago is past.
            long minEventStartTime = System.currentTimeMillis() - configuration.getTagIgnoreDurationInMs();
            Cursor eventCur = null;
            try {
                eventCur = new QueryBuilder(Event.CONTENT_URI)
                        .columns(Event._ID)
                        .where(Event.CALENDAR_ID, calendar.getId())
                        .andCondition(Event.DTSTART, minEventStartTime, "<")
                        .build().query(resolver);
                while (eventCur.moveToNext()) {
                    pastEventIds.add(eventCur.getLong(0));
                }
            } finally {
                IoUtils.closeQuietly(eventCur);
            }
        } else {
            pastEventIds = null;
        }

        for (TagEntry existingTag : currentTags) {
            String tag = existingTag.tag;

            // A property already carrying this import's tag: its event either stays active or, if
            // this import no longer delivers it, is scheduled for deletion.
            if (TextUtils.equals(tag, configuration.getTag())) {
                if (!toOrganizeTags.contains(existingTag.eventId)) {
                    toOrganize.add(existingTag);

                    // In this case we have an active import tag but we cant activate the corresponding event ID anymore
                    importEventsIdsWithNewTag.add(existingTag.eventId);
                } else {
                    activeEventsIds.add(existingTag.eventId);
                    toAdd.remove(existingTag.eventId);
                }
            } else {
                // A property with another tag on an event of this import is rewritten to this tag
                // instead of gaining a second property.
                if (toOrganizeTags.contains(existingTag.eventId)) {
                    toActivate.add(existingTag);
                    toAdd.remove(existingTag.eventId);
                } else {
                    // The map keeps one entry per event id, so for an event with several such
                    // properties only the last one read is checked as an orphan.
                    tagProvider.put(existingTag.eventId, existingTag);
                }
            }
        }

        // Keep events that started before the ignore window
        if (pastEventIds != null) {
            // Past events keep both the event and its tag property, and each one is reported to
            // the listener as a skipped delete.
            Iterator<TagEntry> iterator = toOrganize.iterator();
            while (iterator.hasNext()) {
                if (pastEventIds.contains(iterator.next().eventId)) {
                    listener.onEventResult(ProcessListener.OPERATION.DELETE, ProcessListener.STATE.SKIPPED, 0, null, null, 1, null);
                    iterator.remove();
                }
            }
        }

        List<TagEntry> duplicateTags = new ArrayList<>();
        List<TagEntry> updatedTags = new ArrayList<>();

        // An event that already has a property with this import's tag needs no second one, so its
        // other-tag property is deleted rather than updated.
        for (TagEntry tagEntry : toActivate) {
            if (importEventsIdsWithNewTag.contains(tagEntry.eventId)) {
                duplicateTags.add(tagEntry);
            } else if (activeEventsIds.contains(tagEntry.eventId)) {
                duplicateTags.add(tagEntry);
            } else {
                updatedTags.add(tagEntry);
            }
        }

        ArrayList<ContentProviderOperation> batchTagHandling = new ArrayList<>();

        for (TagEntry remove : duplicateTags) {
            batchTagHandling.add(new QueryBuilder(ExtendedProperty.CONTENT_URI, remove.propertyId).build().toDeleteOperation(tagResolver));
        }

        for (TagEntry update : updatedTags) {
            batchTagHandling.add(new QueryBuilder(ExtendedProperty.CONTENT_URI, update.propertyId)
                    .putString(ExtendedProperty.VALUE, ExtendedProperty.getValueTag(configuration.getTag(), update.eventId))
                    .build().toUpdateOperation(tagResolver));
        }

        // mapEventId decides where the new property lives: on the event itself by default, or on
        // the shared holder event in the workaround. The value always names the real event id.
        for (Long add : toAdd) {
            batchTagHandling.add(new QueryBuilder(ExtendedProperty.CONTENT_URI)
                    .putLong(ExtendedProperty.EVENT_ID, mapEventId(add))
                    .putString(ExtendedProperty.NAME, tagName)
                    .putString(ExtendedProperty.VALUE, ExtendedProperty.getValueTag(configuration.getTag(), add))
                    .build().toInsertOperation(tagResolver));
        }

        // For workaround.
        // For CorrectTagHandler this does nothing
        if (!usesCorrectTagMethod) {
            for (TagEntry remove : toOrganize) {
                batchTagHandling.add(new QueryBuilder(ExtendedProperty.CONTENT_URI, remove.propertyId).build().toDeleteOperation(tagResolver));
            }
        }

        // The return value is ignored, so event deletion below runs even if the tag changes
        // failed.
        applyBatch(tagResolver,  "Changing tag information failed…", batchTagHandling);

        ArrayList<ContentProviderOperation> batchEventHandling = new ArrayList<>();
        List<ContentValues> deletedEventValues = new ArrayList<>();

        // The row is read before deleting so the listener can receive the deleted event's values.
        // An event that cannot be read is still deleted but produces no listener call.
        for (TagEntry event : toOrganize) {
            // Delete actual events. No event ID mapping needed.
            ContentValues values = CursorReader.readFirstRow(resolver,
                    new QueryBuilder(Event.CONTENT_URI, event.eventId).build());

            if (values != null) {
                deletedEventValues.add(values);
            }

            batchEventHandling.add(new QueryBuilder(Event.CONTENT_URI, event.eventId).build().toDeleteOperation(resolver));
        }

        // All deletions share one batch, so a single failure marks every reported event as failed
        // with the same exception.
        Exception batchFailure = applyBatch(resolver, "Deleting actual events failed…", batchEventHandling);
        for (ContentValues values : deletedEventValues) {
            listener.onEventResult(ProcessListener.OPERATION.DELETE,
                    (batchFailure == null) ? ProcessListener.STATE.SUCCESS : ProcessListener.STATE.FAILED, 0, null, values, 1, batchFailure);
        }
        if (!usesCorrectTagMethod) {
            // Orphan cleanup runs only in workaround mode, and only when other-tag properties were
            // found for events outside this import.
            if (tagProvider.size() > 0) {
                // Keep only tags whose event no longer exists in the calendar
                try {
                    cur = new QueryBuilder(Event.CONTENT_URI)
                            .columns(Event._ID)
                            .where(Event.CALENDAR_ID, calendar.getId())
                            .query(resolver);
                    while (cur.moveToNext()) {
                        // Each event still present in the calendar drops its entry; the loop stops
                        // early once none are left.
                        tagProvider.remove(cur.getLong(0));
                        if (tagProvider.size() == 0) break;
                    }
                } catch (Exception e) {
                    getLog().error("Failed to query invalid tags…", e);
                } finally {
                    IoUtils.closeQuietly(cur);
                }

                // Entries left here point at event ids not found in this calendar, and their
                // properties are deleted in one batch.
                if (tagProvider.size() > 0) {
                    ArrayList<ContentProviderOperation> batchBadTags = new ArrayList<>();
                    for (TagEntry badTag : tagProvider.values()) {
                        batchBadTags.add(new QueryBuilder(ExtendedProperty.CONTENT_URI, badTag.propertyId).build().toDeleteOperation(tagResolver));
                    }

                    applyBatch(tagResolver, "Deleting tag orphans failed…", batchBadTags);
                    getLog().info("Found {} orphans…", batchBadTags.size());
                }
            }
        }
    }

    /**
     * Does nothing without a configuration or a tag, so callers may call it unconditionally.
     */
    public void process(CountingProcessListener listener, List<Long> eventIdsToActivate) {
        if (configuration != null && configuration.getTag() != null) {
            syncTags(usesCorrectTagMethod(), listener, eventIdsToActivate);
        }
    }

    /**
     * Per-event hook for callers outside this class: the workaround subclass appends deletes of
     * the event's tag properties to batch, while the other subclass leaves it unchanged.
     */
    public abstract void addTagOperations(long eventId, List<ContentProviderOperation> batch);

    public abstract void deleteTagEvent();

    public abstract void deleteTagProperties(long eventId);

    /**
     * By default each event maps to itself, so new tag properties attach directly to the tagged
     * event.
     */
    protected long mapEventId(long eventId) {
        return eventId;
    }
}
