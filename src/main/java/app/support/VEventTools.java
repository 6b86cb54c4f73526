/*
 * Static helpers for matching iCalendar events against rows in an Android calendar provider, and
 * for comparing and converting event values. Lookup runs from findEventIds through
 * findEventIdsForCalendar to findExistingEvents. That method tries a UID column, or an
 * extended-property lookup when no such column exists, and then, if allowed, a match on combined
 * row values; each path yields {eventId, calendarId} long pairs. Other helpers convert ical4j
 * durations, compare recurrence rules and durations, hash event properties without timestamps, and
 * format UTC times through one lazily created SimpleDateFormat.
 */
package app.support;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Created;
import net.fortuna.ical4j.model.property.DateProperty;
import net.fortuna.ical4j.model.property.DtStamp;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.util.TimeZones;

import app.io.IoUtils;
import query.QueryBuilder;
import app.provider.proxy.BaseProvider;

import tk.beldavio.ical.model.ExtendedProperty;
import tk.beldavio.ical.model.models.Event;

public abstract class VEventTools {
    /**
     * Created on first use by getDateFormat; getDateFormat and formatUtcDateTime are both
     * synchronized on the class, so those two never use the formatter at the same time.
     */
    private static SimpleDateFormat dateFormat;
    static private final org.slf4j.Logger LOG = org.slf4j.LoggerFactory
            .getLogger("tk.beldavio.ical.tools.VEventTools");

    /**
     * Appends the id to the events content URI, so the provider deletes exactly that row; the
     * provider's row count is returned, boxed.
     */
    public static Integer deleteEventById(long eventId,
            BaseProvider provider) {
        int count = provider.delete(
                Uri.withAppendedPath(Event.CONTENT_URI, Long.toString(eventId)),
                null, null);
        LOG.trace("Deleted event[{}], events removed: {}", new Object[] { eventId,
                count });

        return count;
    }

    /**
     * Compares total seconds, so "PT60M" and "PT1H" are equal; durationToSeconds does not read the
     * sign, so only magnitudes are compared.
     */
    public static boolean durationsEqual(String duration1, String duration2) {
        return durationToSeconds(new Dur(duration1)) == durationToSeconds(new Dur(duration2));
    }

    /**
     * The formatter runs in UTC, so the trailing "Z" is correct; millis 0 gives
     * "19700101T000000Z".
     */
    public static synchronized String formatUtcDateTime(long millis) {
        return getDateFormat().format(new Date(millis)) + "Z";
    }

    /**
     * Accumulates field by field, each step converting to the next smaller unit. For P1DT2H:
     * (0*7+1)=1 day, *24+2=26 hours, *60*60*1000 = 93,600,000 ms. The 7L literal makes all
     * arithmetic long, which avoids int overflow.
     */
    public static long durationToMillis(Dur duration) {
        long value = duration.getWeeks() * 7L;
        value += duration.getDays();
        value *= 24;
        value += duration.getHours();
        value *= 60;
        value += duration.getMinutes();
        value *= 60;
        value += duration.getSeconds();
        value *= 1000; //in millis

        // The sign is applied once, after the magnitude is built from the unsigned fields.
        return duration.isNegative() ? value * -1 : value;
    }

    /**
     * Returns pairs of {eventId, calendarId}, or null or an empty list when nothing matched. The
     * UID search is limited to calendarId. The combined-values search instead takes its calendar
     * from the CALENDAR_ID entry in values.
     */
    public static List findExistingEvents(BaseProvider provider,
            ContentValues values, long calendarId, String eventUid,
            boolean allowFallbackUid) {

        List existingEvents;
        // Find event by uid
        if (Event.UID_2445 == null) {
            existingEvents = queryEventsByFallbackUid(provider, calendarId,
                    eventUid);
        } else {
            existingEvents = queryEventsByUid(provider, calendarId, eventUid);
        }

        // Find event by combined values
        if ((existingEvents == null || existingEvents.size() == 0)
                && allowFallbackUid) {
            existingEvents = findEventByValues(provider, values);
            if (existingEvents != null && existingEvents.size() > 0) {
                LOG.debug("[{}] Found existing events by combined values.", eventUid);
            }

        } else {
            LOG.debug("[{}] Found existing events by uid.", eventUid);
        }

        if (existingEvents == null || existingEvents.size() == 0) {
            LOG.debug("[{}] Event not found.", eventUid);
        }

        return existingEvents;
    }

    /**
     * Searches in referenceCalendarId, then keeps only ids whose calendar column equals
     * calendarId; -1 keeps every match. With pairs {5,2} and {9,3} and calendarId 3, the result is
     * [9]. Never returns null.
     */
    public static List findEventIdsForCalendar(BaseProvider provider,
            ContentValues values, long calendarId, long referenceCalendarId,
            String eventUid, boolean allowFallbackUid) {

        List eventIds = new ArrayList();
        List existingEvents = findExistingEvents(provider, values,
                referenceCalendarId, eventUid, allowFallbackUid);

        if (existingEvents == null || existingEvents.size() == 0) {
            return eventIds;
        }

        // Every lookup path fills its list with long[]{eventId, calendarId}, which makes this cast
        // hold.
        for (long[] eventIdCalendarId : (List<long[]>) existingEvents) {
            if (calendarId == -1 || eventIdCalendarId[1] == calendarId) {
                eventIds.add(eventIdCalendarId[0]);
            }
        }

        return eventIds;
    }

    /**
     * The pattern carries no zone, so UTC is set explicitly; without it, output would follow the
     * device's default zone.
     */
    public static synchronized SimpleDateFormat getDateFormat() {
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss"); //$NON-NLS-1$
            dateFormat.setTimeZone(TimeZones.getUtcTimeZone());
        }
        return dateFormat;
    }

    /**
     * A missing event, a missing UID property and an empty UID value all collapse to null, so
     * callers check a single "no uid" case.
     */
    public static String getEventUid(VEvent event) {
        if (event == null) {
            return null;
        }

        if (event.getUid() == null) {
            return null;
        }

        Uid uid = event.getUid();

        if (TextUtils.isEmpty(uid.getValue())) {
            return null;
        }

        return uid.getValue();
    }

    /**
     * Hashes every property except DTSTAMP and CREATED, so two copies that differ only in those
     * timestamps hash alike. A null event or property list gives 0. Properties are appended in
     * list order, so reordering changes the hash. A property that throws while being appended is
     * skipped.
     */
    public static int hashEventProperties(VEvent event) {
        if (event == null) {
            return 0;
        }
        AbstractCollection properties = event.getProperties();

        if (properties == null) {
            return 0;
        }

        org.apache.commons.lang3.builder.HashCodeBuilder hashCodeBuilder = new org.apache.commons.lang3.builder.HashCodeBuilder();
        for (Object property : properties) {
            if (property == null) {
                continue;
            }
            // Ignore timestamp prop
            if (property instanceof DtStamp) {
                continue;
            }
            if (property instanceof Created) {
                continue;
            }
            try {
                hashCodeBuilder.append(property);
            } catch (Exception e) {
            }
        }
        return hashCodeBuilder.toHashCode();
    }

    /**
     * Detects date-only values from the serialized text, e.g. "DTSTART;VALUE=DATE:..." contains
     * "DATE:", while a plain "DTSTART:..." does not.
     */
    public static boolean isDateOnly(DateProperty dateProperty) {
        String propString = dateProperty.toString();
        return propString.contains("DATE;") || propString.contains("DATE:");
    }

    /**
     * Matches on the calendar id in values plus each non-empty DTSTART, DTEND and TITLE.
     * DESCRIPTION is used only when there is no title, and DURATION only when there is no DTEND.
     * Deleted rows are always excluded. Returns pairs, or null when no row is found or the query
     * fails.
     */
    private static List findEventByValues(BaseProvider provider,
            ContentValues values) {
        // Query on existing event properties.
        QueryBuilder query = new QueryBuilder(Event.CONTENT_URI)
                .where(Event.CALENDAR_ID,
                        values.getAsString(Event.CALENDAR_ID));

        // Append on attributes
        String startDate = values.getAsString(Event.DTSTART);
        if (!TextUtils.isEmpty(startDate)) {
            query.andEquals(Event.DTSTART, startDate);
        }

        String endDate = values.getAsString(Event.DTEND);
        if (!TextUtils.isEmpty(endDate)) {
            query.andEquals(Event.DTEND, endDate);
        }

        String title = values.getAsString(Event.TITLE);
        if (!TextUtils.isEmpty(title)) {
            query.andEquals(Event.TITLE, title);
        }

        String description = values.getAsString(Event.DESCRIPTION);
        if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(description)) {
            query.andEquals(Event.DESCRIPTION, description);
        }

        String duration = values.getAsString(Event.DURATION);
        if (TextUtils.isEmpty(endDate) && !TextUtils.isEmpty(duration)) {
            // The duration matches either as given or normalized to seconds, e.g. "PT1H" also
            // matches a stored "P3600S".
            query.andGroupEquals(Event.DURATION, duration);
            query.orEquals(
                    Event.DURATION,
                    "P" + durationToSeconds(new Dur(duration))
                            + "S");
            query.endGroup();

        }

        query.andEquals(Event.DELETED, 0);

        // Perform the query.
        Cursor cursor = null;
        try {
            cursor = query.columns(Event.EVENT_ID_PROJECTION).query(
                    provider);

            if (cursor == null || cursor.getCount() <= 0) {
                return null;
            }

            List eventIdCalendarIdEntries = new ArrayList(cursor.getCount());

            while (cursor.moveToNext()) {
                eventIdCalendarIdEntries.add(new long[] { cursor.getLong(0),
                        cursor.getLong(1) });
            }

            return eventIdCalendarIdEntries;

        } catch (Exception e) {
            LOG.error("Querying event with combination failed.", e);

        } finally {
            // Runs on every exit, including the early return of null, so the cursor is always
            // closed.
            IoUtils.closeQuietly(cursor);
        }
        return null;
    }

    /**
     * Uses a parameterized selection on UID, calendar and not-deleted. Returns null when there is
     * no UID column or uid, when no row matches, or when the query throws.
     */
    public static List queryEventsByUid(BaseProvider provider,
            long calendarId, String uid) {
        // Without a uid column or a uid there is nothing to look up
        if (Event.UID_2445 == null || uid == null)
            return null;

        final String UID_SELECTION = Event.UID_2445 + " = ?"
                + " AND " + Event.CALENDAR_ID + " = ?" + " AND "
                + Event.DELETED + " = 0";

        Cursor cursor = null;
        try {
            String[] selectionArgs = new String[] { uid,
                    Long.toString(calendarId) };
            cursor = provider.query(Event.CONTENT_URI,
                    Event.EVENT_ID_PROJECTION, UID_SELECTION,
                    selectionArgs, null);

            if (cursor == null || cursor.getCount() <= 0) {
                return null;
            }

            List eventIdCalendarIdEntries = new ArrayList(cursor.getCount());

            while (cursor.moveToNext()) {
                // Column 0 is read as the event id and column 1 as its calendar id, the layout
                // findEventIdsForCalendar relies on.
                eventIdCalendarIdEntries.add(new long[] { cursor.getLong(0),
                        cursor.getLong(1) });
            }

            return eventIdCalendarIdEntries;

        } catch (Exception e) {
            LOG.error("Querying event with uid failed.", e);

        } finally {
            IoUtils.closeQuietly(cursor);
        }

        return null;
    }

    /**
     * Works in two steps: extended-property rows named with the fallback UID name and holding this
     * uid give event ids, then each id is checked against the events table for calendarId and
     * not-deleted, with one query per id.
     */
    public static List queryEventsByFallbackUid(
            BaseProvider provider, long calendarId, String uid) {

        if (uid == null) {
            return null;
        }
        Cursor cursor = null;

        List eventIds = null;

        try {

            QueryBuilder queryBuilder = new QueryBuilder();

            cursor = queryBuilder.setUri(ExtendedProperty.CONTENT_URI)
                    .setProjection(ExtendedProperty.EVENT_ID)
                    .whereEquals(ExtendedProperty.NAME,
                            Event.UID_FALLBACK_PROPERTY_NAME)
                    .andEquals(ExtendedProperty.VALUE, uid).build()
                    .query(provider);

            LOG.debug("Found events: {}", cursor.getCount());

            if (cursor.getCount() > 0) {
                eventIds = new ArrayList();
                while (cursor.moveToNext()) {
                    eventIds.add(cursor.getLong(0));
                }
            } else {
                // No property row holds this uid; the finally block still closes the cursor.
                return null;
            }

        } catch (Exception e) {
            LOG.error("Querying event with fallback uid failed.", e);
        } finally {
            IoUtils.closeQuietly(cursor);
        }

        // The lookup failed before any event id was read
        if (eventIds == null) {
            return null;
        }

        // From here the result is a list, possibly empty, when ids were found but none lie in this
        // calendar.
        List eventIdCalendarIdEntries = new ArrayList();

        // Iterate through and filter by calendar id
        for (Object eventId : eventIds) {
            Cursor eventCursor = null;
            try {

                String selectionArgs[] = new String[] { Long.toString(Long
                        .parseLong(((Long) eventId).toString())),
                        Long.toString(calendarId) };
                String EVENT_ID_SELECTION = Event._ID + " = ?"
                        + " AND " + Event.CALENDAR_ID + " = ?"
                        + " AND " + Event.DELETED + " = 0";

                eventCursor = provider.query(
                        Event.CONTENT_URI, Event.EVENT_ID_PROJECTION,
                        EVENT_ID_SELECTION, selectionArgs, null);

                // Ids that are not in this calendar or are deleted are skipped; the finally block
                // still closes the cursor.
                if (eventCursor != null && eventCursor.getCount() <= 0) {
                    continue;
                }

                while (eventCursor.moveToNext()) {
                    eventIdCalendarIdEntries.add(new long[] {
                            eventCursor.getLong(0), eventCursor.getLong(1) });
                }

            } catch (Exception e) {
                LOG.error("Querying event with uid failed.", e);

            } finally {
                IoUtils.closeQuietly(eventCursor);
            }
        }

        return eventIdCalendarIdEntries;
    }

    /**
     * Treats rules as unordered sets of ";"-separated parts. Every new part must exist in the
     * existing rule, and the only allowed leftover is "WKST=MO". "FREQ=WEEKLY;BYDAY=MO" against
     * "BYDAY=MO;FREQ=WEEKLY;WKST=MO" gives true. A part repeated in newRule fails on its second
     * removal. Comparison is case-sensitive.
     */
    public static boolean recurrenceRulesEqual(String newRule,
            String existingRule) {
        Set existingRuleParts = new HashSet();
        Collections.addAll(existingRuleParts, existingRule.split(";"));
        for (String rulePart : newRule.split(";")) {
            if (!existingRuleParts.remove(rulePart)) {
                return false;
            }
        }
        if (existingRuleParts.size() == 0) {
            return true;
        }
        if (existingRuleParts.size() == 1
                && TextUtils.equals((CharSequence) existingRuleParts.iterator().next(),
                        "WKST=MO")) {
            return true;
        }
        return false;
    }

    /**
     * Integer division truncates toward zero, so 90 seconds gives 1 minute.
     */
    public static long durationToMinutes(Dur duration) {
        return durationToMillis(duration) / 60000;
    }

    /**
     * Reads the id by the _ID column name instead of a fixed index.
     */
    public static long getEventIdFromCursor(Cursor cursor) {
        CursorReader reader = new CursorReader(cursor);
        return reader.getLong(Event._ID);
    }

    /**
     * Here calendarId is the calendar that is searched; passing -1 as the filter returns every
     * match unfiltered.
     */
    public static List findEventIds(
            BaseProvider provider, ContentValues values,
            long calendarId, String eventUid,
            boolean allowFallbackUid) {
        return findEventIdsForCalendar(provider, values, -1, calendarId,
                eventUid, allowFallbackUid);
    }

    /**
     * Sums every field as seconds with long literals, so large week counts do not overflow int.
     * P1W2D gives 9*86400 = 777,600. The sign is not read.
     */
    public static long durationToSeconds(Dur dur) {
        return dur.getSeconds() + dur.getMinutes() * 60L + dur.getHours() * 60L * 60 + dur.getDays() * 60L * 60 * 24
                + dur.getWeeks() * 60L * 60 * 24 * 7;
    }

    public static long getTimeMillis(DateTime dateTime) {
        return dateTime.getTime();
    }

    /**
     * Milliseconds since the epoch of the property's date, as given by Date.getTime.
     */
    public static long getDateMillis(DateProperty dateProp) {
        return dateProp.getDate().getTime();
    }
}
