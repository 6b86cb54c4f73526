/*
 * Stores tags for calendars without the correct tag method on a hidden holder calendar: one holder
 * event carries every tag property, and each property's value names the real event. The
 * constructor loads the known tag values and runs a one-time migration that moves properties from
 * a fixed legacy event id onto the holder event. mapEventId creates the holder lazily, so
 * TagHandler.syncTags inserts new properties there. The static cleanupTagCalendars deletes holder
 * calendars whose events carry no properties, and the per-event hooks delete properties by
 * matching name and value.
 */
package app.tags;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tk.beldavio.ical.model.ExtendedProperty;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.Event;
import tk.beldavio.ical.processor._import.ImportConfiguration;

import app.support.CalendarUris;
import app.support.CursorReader;

import app.provider.proxy.BaseProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.io.IoUtils;

import query.QueryBuilder;

public class WorkaroundTagHandler extends TagHandler {

    private static final Logger log = LoggerFactory.getLogger("tk.beldavio.ical.processor._import.tag.WorkarroundTagHandler");

    /**
     * Id of the holder event, cached by mapEventId; 0 means not resolved yet, which is also what
     * lookups return when nothing exists.
     */
    private long tagEventId;
    /**
     * Every tag value known for the calendar, used to build the exact values to delete for an
     * event; empty if reading them fails.
     */
    private List<String> tags;

    public WorkaroundTagHandler(ImportConfiguration configuration, AndroidCalendar calendar, BaseProvider resolver, Context context) {
        // Must run first because migrateTags below writes through tagResolver, which this call
        // sets.
        super(configuration, calendar, resolver);

        try {
            this.tags = ExtendedProperty.getTags(resolver, calendar);
        } catch (Exception ignore) {
            this.tags = new ArrayList<>();
        }

        PreferencesGen preferences = PreferencesGen.getInstance(context);

        // The flag is set in finally, so migration is tried at most once per preferences even if
        // it throws.
        try {
            boolean migrated = preferences.isTagsMirgrated();
            if (!migrated) {
                migrateTags();
            }
        } finally {
            preferences.setTagsMirgrated(true);
        }
    }

    /**
     * Holder events are inserted as a sync adapter of the same fixed local account the base
     * constructor uses for a null calendar.
     */
    private Uri toSyncUri(Uri uri) {
        return CalendarUris.toSyncAdapterUri(uri, "icalimportexport", AndroidCalendar.ACCOUNT_TYPE_LOCAL);
    }

    /**
     * Returns the number of calendar rows deleted, or 0 when nothing is deleted, including for id
     * 0.
     */
    private static int deleteUnusedTagCalendar(long id, BaseProvider resolver) {
        if (id == 0) return 0;

        int tagsCount = 0;
        List<Long> tagEventIds = new ArrayList<>();

        Cursor cur = null;
        try {
            cur = new QueryBuilder(Event.CONTENT_URI)
                    .where(Event.CALENDAR_ID, id)
                    .columns(Event._ID, Event.TITLE).query(resolver);
            while (cur.moveToNext()) {
                // Any event without the holder title makes the calendar count as in use, and
                // nothing is deleted.
                if (!TextUtils.equals("iCal Import/Export Tag holder event", cur.getString(1))) {
                    // Make sure not to delete the whole calendar
                    log.warn("Uuups someone used the tagholder for events…");
                    return 0;
                }

                tagEventIds.add(cur.getLong(0));
            }
        } finally {
            IoUtils.closeQuietly(cur);
        }

        if (!tagEventIds.isEmpty()) {
            for (Long tagEventId : tagEventIds) {
                try {
                    // Counts properties on each holder event, and a single property anywhere keeps
                    // the calendar. A calendar with no events counts zero and is deleted.
                    cur = new QueryBuilder(ExtendedProperty.CONTENT_URI)
                            .where(ExtendedProperty.EVENT_ID, tagEventId)
                            .columns(ExtendedProperty._ID).query(resolver);
                    tagsCount += cur.getCount();
                } finally {
                    IoUtils.closeQuietly(cur);
                }
            }
        }

        if (tagsCount == 0) {
            // Delete the unused tag holder calendar
            return new QueryBuilder(AndroidCalendar.CONTENT_URI, id).delete(resolver);
        }

        return 0;
    }

    /**
     * Static, so it needs no handler; it builds its own provider from the context. A failure is
     * logged with the elapsed time and stops the loop, and the finally log always reports how many
     * were deleted.
     */
    public static void cleanupTagCalendars(Context context) {
        List<Long> tagCalendarIds = new ArrayList<>();

        // Cleanup old tag holder calendars
        long ms = System.currentTimeMillis();
        int cleaned = 0;
        Cursor cur = null;

        try {
            BaseProvider resolver = BaseProvider.forResolver(context);

            try {
                cur = new QueryBuilder(AndroidCalendar.CONTENT_URI)
                        .where(AndroidCalendar.NAME, "iCalImportExportTagHolderCalendarDontUseDontDelete")
                        .columns(AndroidCalendar._ID)
                        .query(resolver);
                while (cur.moveToNext()) {
                    tagCalendarIds.add(cur.getLong(0));
                }
            } finally {
                IoUtils.closeQuietly(cur);
            }

            for (Long id : tagCalendarIds) {
                cleaned += WorkaroundTagHandler.deleteUnusedTagCalendar(id, resolver);
            }
        } catch (Exception e) {
            log.warn("Analizing with failure took: {}ms, {}", (System.currentTimeMillis() - ms), e);
        } finally {
            log.info("Analizing took: {}ms, {} unused tag calendars deleted, {} tag calendars at all…", (System.currentTimeMillis() - ms), cleaned, tagCalendarIds.size());
        }
    }

    /**
     * Finds the holder calendar by its fixed name, taking the first match; with create false a
     * missing calendar gives 0.
     */
    private long getTagCalendarId(boolean create) {
        ContentValues values = CursorReader.readFirstRow(resolver,
                new QueryBuilder(AndroidCalendar.CONTENT_URI)
                        .where(AndroidCalendar.NAME, "iCalImportExportTagHolderCalendarDontUseDontDelete")
                        .columns(AndroidCalendar._ID)
                        .build());

        if (values == null) {
            if (!create) {
                return 0;
            }

            // The new calendar is hidden and not synced; its id is the last path segment of the
            // returned URI, which must be numeric.
            return Long.parseLong(new AndroidCalendar.Builder().owner("iCalImportExport")
                    .displayName("iCal Import/Export Tag holder calendar")
                    .name("iCalImportExportTagHolderCalendarDontUseDontDelete")
                    .color(Color.GRAY).visible(false).synchable(false)
                    .insert(resolver, null).getLastPathSegment());
        } else {
            return values.getAsLong(AndroidCalendar._ID);
        }
    }

    /**
     * Returns 0 when create is false and either the holder calendar or its events are missing.
     */
    private long getOrCreateTagEvent(String value, boolean create) {
        // Tag holder calendar
        long tagCalendarId = getTagCalendarId(create);
        if (tagCalendarId == 0) {
            return 0;
        }

        List<ContentValues> allRows =
                CursorReader.readAllRows(resolver,
                        new QueryBuilder(Event.CONTENT_URI)
                                .where(Event.CALENDAR_ID, tagCalendarId)
                                .columns(Event._ID, Event.DESCRIPTION)
                                .build());

        if (allRows == null || allRows.size() == 0) {
            if (!create) {
                return 0;
            }

            ContentValues events = new ContentValues();
            events.put(Event.CALENDAR_ID, tagCalendarId);
            events.put(Event.DTSTART, 946681200000L);
            events.put(Event.DTEND, 946684800000L);
            events.put(Event.TITLE, "iCal Import/Export Tag holder event");
            events.put(Event.DESCRIPTION, value);

            // Inserted through the sync adapter URI with the holder title that
            // deleteUnusedTagCalendar checks for.
            return Long.parseLong(resolver.insert(toSyncUri(Event.CONTENT_URI), events).getLastPathSegment());
        } else {
            // An existing event is returned without checking its description, so value only
            // matters for a newly created holder event.
            return allRows.get(0).getAsLong(Event._ID);
        }
    }

    /**
     * Copies each legacy property to the holder event, keeping its name and rebuilding its value
     * from the tag and event id, and counts moved and failed copies.
     */
    private void migrateTags() {
        int failed = 0;
        int moved = 0;

        try {
            log.warn("Starting tag migration…");
            // Tags of the legacy tag holder event id
            List<ContentValues> allRows = CursorReader.readAllRows(resolver,
                    new QueryBuilder(ExtendedProperty.CONTENT_URI)
                            .where(ExtendedProperty.EVENT_ID, 9223372036854775806L)
                            .columns(ExtendedProperty.NAME, ExtendedProperty.VALUE)
                            .build());

            HashMap<String, Long> tagHolders = new HashMap<>();

            for (ContentValues values : allRows) {
                try {
                    String name = values.getAsString(ExtendedProperty.NAME);
                    String value = values.getAsString(ExtendedProperty.VALUE);

                    String[] valueTag = ExtendedProperty.splitValueTag(value);

                    String propTag = valueTag[0];
                    long eventId = Long.parseLong(valueTag[1]);

                    // Holder ids are cached per property name, so the holder lookup or creation
                    // runs once per name.
                    Long tagId = tagHolders.get(name);
                    if (tagId == null) {
                        tagId = getOrCreateTagEvent(name, true);
                        tagHolders.put(name, tagId);
                    }

                    ContentValues contentValues = new ContentValues();
                    contentValues.put(ExtendedProperty.EVENT_ID, tagId);
                    contentValues.put(ExtendedProperty.NAME, name);
                    contentValues.put(ExtendedProperty.VALUE, ExtendedProperty.getValueTag(propTag, eventId));

                    // A null insert result counts as failed without stopping the loop; an
                    // exception in one row is likewise counted and skipped.
                    if (tagResolver.insert(ExtendedProperty.CONTENT_URI, contentValues) != null) {
                        moved++;
                    } else {
                        failed++;
                    }
                } catch (Exception e) {
                    log.error("Current tag migration failed…", e);
                    failed++;
                }
            }
        } catch (Exception e) {
            log.error("Tag migration failed…", e);
        } finally {
            try {
                // Runs even after a failure, so every legacy property is deleted whether or not
                // its copy succeeded; the deleted count is logged.
                int deleted = new QueryBuilder(ExtendedProperty.CONTENT_URI)
                        .where(ExtendedProperty.EVENT_ID, 9223372036854775806L)
                        .delete(tagResolver);

                log.info("Tag migration finished, moved: [{}], failed: [{}], deleted [{}] tags…", moved, failed, deleted);
            } catch (Exception e) {
                log.error("Deleting deprecated tags failed…", e);
            }
        }
    }

    /**
     * Appends one delete per known tag value to the caller's batch, matching tagName and the value
     * built from that tag and eventId. Whichever tag the event carries is removed once the batch
     * is applied; nothing is applied here.
     */
    @Override
    public void addTagOperations(long eventId, List<ContentProviderOperation> batch) {
        for (String tagValue : tags) {
            batch.add(
                    new QueryBuilder().setUri(ExtendedProperty.CONTENT_URI)
                            .whereEquals(ExtendedProperty.NAME, tagName)
                            .andEquals(ExtendedProperty.VALUE,
                                    ExtendedProperty.getValueTag(tagValue, eventId))
                            .build().toDeleteOperation(tagResolver));
        }
    }

    @Override
    public void deleteTagEvent() {
        // Uses the cached id, otherwise looks the holder up without creating it; with no holder
        // nothing is deleted.
        long tagEventId = this.tagEventId;
        if (tagEventId == 0) {
            tagEventId = getTagEvent(false);
        }

        if (tagEventId != 0) {
            tagResolver.delete(CalendarUris.appendId(Event.CONTENT_URI, tagEventId), null, null);
        }
    }

    @Override
    public void deleteTagProperties(long eventId) {
        // Deletes immediately, unlike addTagOperations; each failure is swallowed so the remaining
        // tag values are still tried.
        for (String tagValue : tags) {
            try {
                int on = tagResolver.delete(ExtendedProperty.CONTENT_URI,
                        ExtendedProperty.NAME + " = ? AND " + ExtendedProperty.VALUE + " = ?",
                        new String[]{tagName, ExtendedProperty.getValueTag(tagValue, eventId)});
                log.debug("Tag deleted: {}", on);
            } catch (Exception e) {
                // Ignored
            }
        }
    }

    /**
     * Every event maps to the same holder event, created on first use and cached, so the real id
     * lives only in the property value.
     */
    @Override
    protected long mapEventId(long eventId) {
        if (tagEventId == 0) {
            tagEventId = getTagEvent(true);
        }

        return tagEventId;
    }

    /**
     * The tag name doubles as the description of a newly created holder event.
     */
    private long getTagEvent(boolean create) {
        return getOrCreateTagEvent(tagName, create);
    }

    @Override
    protected Logger getLog() {
        return log;
    }

    /**
     * False makes syncTags parse event ids from property values, delete the properties of events
     * it removes, and run orphan cleanup.
     */
    @Override
    protected boolean usesCorrectTagMethod() {
        return false;
    }
}
