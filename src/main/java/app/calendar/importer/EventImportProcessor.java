/*
 * Writes parsed iCalendar VEVENTs into the Android calendar provider as inserts or updates, and
 * links recurrence exceptions to their master event. Before an update, when the configuration asks
 * to skip useless updates, the stored row is read and compared field by field. Differing provider
 * values are collected in pendingUpdates under "diff_" keys, and an update that finds no
 * difference returns -1 without writing. Each successful write is registered in the shared
 * ImportContext, so later exceptions can find their parent's id and fields without a database
 * query. On platform levels below 17 the event UID is also stored as an extended property, and
 * missing sync ids or UIDs are counted for logMissingCounts.
 */
package app.calendar.importer;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import java.util.List;
import java.util.Map;

import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.TimeZone;
import net.fortuna.ical4j.model.component.VEvent;

import tk.beldavio.ical.model.ExtendedProperty;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.Event;
import tk.beldavio.ical.model.models.Instance;
import tk.beldavio.ical.processor._import.ImportConfiguration;

import app.provider.proxy.BaseProvider;
import app.support.CalendarUris;
import app.support.CursorReader;
import app.support.VEventTools;
import app.timezone.TimeZoneResolver;
import calendar.events.EventUidProperties;
import app.io.IoUtils;
import query.QueryBuilder;

public class EventImportProcessor extends AbstractImportProcessor {

    /**
     * Resolves time zone IDs to TimeZone objects so diffTimeZone can treat two different IDs for
     * an equal zone as unchanged.
     */
    private TimeZoneResolver timeZoneProvider;

    private AndroidCalendar calendar;

    /**
     * For accounts whose type starts with "com.google", diffEvent does not compare
     * HAS_EXTENDED_PROPERTIES, UID_2445 or HAS_ATTENDEE_DATA.
     */
    private boolean googleAccount;

    /**
     * Maps diffKey(column) to the provider's current value for each column that differs. It is
     * recreated for each updateEvent that compares rows and set to null otherwise, so diffs from
     * an earlier call are never merged into a later one.
     */
    private ContentValues pendingUpdates;

    private boolean debug;

    /**
     * Counters that grow over the processor's lifetime and are reported once by logMissingCounts
     * rather than logged per event.
     */
    private int missingSyncIdCount = 0;
    private int missingUidCount = 0;

    public EventImportProcessor(
            BaseProvider resolver,
            ImportContext importContext,
            ImportConfiguration configuration,
            AndroidCalendar calendar,
            boolean debug,
            TimeZoneResolver timeZoneProvider
    ) {
        super(resolver, importContext, configuration);

        this.timeZoneProvider = timeZoneProvider;
        this.calendar = calendar;
        this.googleAccount = calendar.getAccountType() != null &&
                calendar.getAccountType().startsWith("com.google");
        this.debug = debug;
    }

    /**
     * Runs in the finally blocks of insertEvent and updateEvent, so the caller's values carry the
     * VEVENT UID under the fallback property name even when the write failed or was skipped; any
     * exception here is swallowed.
     */
    private void fillUidFallback(
            VEvent event, ContentValues values
    ) {
        try {
            // The fallback key is used only when the platform has no UID_2445 column.
            if (Event.UID_2445 == null) {
                String uid = VEventTools.getEventUid(event);

                if (uid != null) {
                    values.put(Event.UID_FALLBACK_PROPERTY_NAME, uid);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sets ORIGINAL_ID and ORIGINAL_ALL_DAY on a recurrence exception and copies over the parent's
     * title, description and location where the exception has none. It looks first in the
     * ImportContext maps filled by register, and only if that gives no id does it query the
     * provider by UID within this calendar. If no parent is found it logs and returns, leaving
     * values unchanged.
     */
    private void fillFromParent(VEvent childEvent, ContentValues values) {
        // On platform levels below 17 the UID is read from the VEVENT; otherwise it is read from
        // UID_2445 in the values, which applyEventValues must already have put there.
        final String uid = isLegacyAndroid()
                ? VEventTools.getEventUid(childEvent) : values.getAsString(Event.UID_2445);

        long originalEventId = 0;
        int originalAllDay = 0;
        String originalSyncId = null;
        String originalTitle = null;
        String originalDescription = null;
        String originalEventLocation = null;

        // register maps only events without a recurrence id, so a hit here is the master event
        // written earlier in this import.
        boolean valuesRegistered = getConfiguration().getIdsByUid().containsKey(uid);

        if (valuesRegistered) {
            // If the parent's ContentValues are not in valuesById, the id is still used but the
            // parent fields stay null or 0.
            originalEventId = (Long) getConfiguration().getIdsByUid().get(uid);

            if (originalEventId != 0) {
                final ContentValues originalValues =
                        (ContentValues) getConfiguration().getValuesById().get(originalEventId);

                if (originalValues != null) {
                    originalAllDay = originalValues.containsKey(Event.ALL_DAY)
                            ? originalValues.getAsInteger(Event.ALL_DAY) : 0;

                    originalSyncId = originalValues.containsKey("_sync_id")
                            ? originalValues.getAsString("_sync_id") : null;

                    originalTitle = originalValues.containsKey("title")
                            ? originalValues.getAsString("title") : null;

                    originalDescription = originalValues.containsKey("description")
                            ? originalValues.getAsString("description") : null;

                    originalEventLocation = originalValues.containsKey("eventLocation")
                            ? originalValues.getAsString("eventLocation") : null;
                }
            }
        }

        // Reached when the parent was not written in this run; the first id returned by the lookup
        // is taken as the parent.
        if (originalEventId == 0) {
            log.debug("Parent is not in importcontext, searching in database.");

            List eventIds = VEventTools.findEventIdsForCalendar(
                    getResolver(),
                    null,
                    0,
                    calendar.getId(),
                    uid,
                    false
            );

            if (eventIds == null || eventIds.size() == 0) {
                log.error("Parent for recurring event with {} not found, probably a self recurring "
                        + "outlook event.", uid);

                return;
            }

            originalEventId = (Long) eventIds.get(0);

            if (originalEventId != 0) {
                Cursor cursor = null;
                try {
                    cursor = getResolver().query(
                            CalendarUris.appendId(Event.CONTENT_URI, originalEventId),
                            new String[] {
                                    Event.ALL_DAY,
                                    "_sync_id",
                                    Event.TITLE,
                                    Event.DESCRIPTION,
                                    Event.EVENT_LOCATION
                            },
                            null,
                            null,
                            null
                    );

                    if (cursor.moveToNext()) {
                        originalAllDay = cursor.getInt(0);
                        originalSyncId = cursor.getString(1);
                        originalTitle = cursor.getString(2);
                        originalDescription = cursor.getString(3);
                        originalEventLocation = cursor.getString(4);
                    }
                } finally {
                    IoUtils.closeQuietly(cursor);
                }
            }
        }


        // A zero id means no parent was found; nothing is linked in that case.
        if (originalEventId != 0) {
            values.put(Event.ORIGINAL_ID, originalEventId);
            values.put(Event.ORIGINAL_ALL_DAY, originalAllDay);

            // An empty parent sync id is not written; it is counted instead and reported by
            // logMissingCounts.
            if (!TextUtils.isEmpty(originalSyncId)) {
                values.put("original_sync_id", originalSyncId);
            } else {
                missingSyncIdCount++;
            }

            fillMissingFields(
                    values, originalTitle, originalDescription, originalEventLocation
            );
        }
    }

    /**
     * Records the provider's DURATION when it differs from the local one. Two cases count as
     * equal: a stored null against a zero duration, and two strings that
     * VEventTools.durationsEqual accepts.
     */
    private void diffDuration(CursorReader cursorReader, ContentValues values) {
        if (!values.containsKey(Event.DURATION)) {
            return;
        }

        String localDuration = values.getAsString(Event.DURATION);
        String remoteDuration = cursorReader.getString(Event.DURATION);

        // The pattern matches an all-zero duration between letters: "PT0S" and "P0D" match, so a
        // missing provider duration is not reported; "PT10S" does not match because of the 1.
        if (remoteDuration == null && localDuration != null
                && localDuration.matches("[a-zA-Z]*0+[a-zA-Z]*")) {
            return;
        }

        if (localDuration != null && remoteDuration != null && VEventTools
                .durationsEqual(
                        localDuration, remoteDuration)) {
            return;
        }

        if (!TextUtils.equals(localDuration, remoteDuration)) {
            pendingUpdates.put(diffKey(Event.DURATION), remoteDuration);
        }
    }

    /**
     * Used when there is no UID_2445 column: it compares the UID stored as an extended property
     * with the VEVENT's UID.
     */
    private void diffRecurrenceUid(long eventId, VEvent event) {
        String uid = VEventTools.getEventUid(event);

        String remoteUid = getSyncId(eventId);

        if (!TextUtils.equals(remoteUid, uid)) {
            // The "tmp" entry carries no provider value; it only makes pendingUpdates non-empty so
            // diffEvent reports a change and the update is written.
            pendingUpdates.put("tmp", "tmp");
        }
    }

    /**
     * Checks that the provider has expanded the event into an instance at its start time. It
     * queries the Instances URI over the window dtstart - 1 to dtstart + 1 ms and scans the
     * returned event ids. For DTSTART 1000 the range is 999 to 1001.
     */
    private boolean checkInstance(
            long eventId, ContentValues values, boolean logSuccess
    ) {
        long before = System.currentTimeMillis();
        long dtstart = values.getAsLong(Event.DTSTART);

        Uri.Builder uriBuilder = Instance.CONTENT_URI.buildUpon();
        ContentUris.appendId(uriBuilder, dtstart - 1);
        ContentUris.appendId(uriBuilder, dtstart + 1);

        log.debug("URI: {}", uriBuilder);

        Cursor cur = null;
        try {
            cur = getResolver().query(uriBuilder.build(), new String[] {
                    Instance.EVENT_ID
            }, null, null, null);

            boolean found = false;
            while (cur.moveToNext()) {
                if (cur.getLong(0) == eventId) {
                    found = true;
                    break;
                }
            }

            log.debug(
                    "[{}] event found in instances: {}, {}, {}ms",
                    new Object[] {
                            eventId,
                            found,
                            values.getAsString(Event.TITLE),
                            System.currentTimeMillis() - before
                    }
            );

            return found;
        } finally {
            IoUtils.closeQuietly(cur);
        }
    }

    /**
     * Compares recurrence-rule strings such as RRULE and EXRULE; rules that
     * VEventTools.recurrenceRulesEqual treats as equal are not reported even if their text
     * differs.
     */
    private void diffString(String key, CursorReader cursorReader, ContentValues values) {
        if (!values.containsKey(key)) {
            return;
        }

        String localValue = values.getAsString(key);
        String existingValue = cursorReader.getString(key);

        if (localValue != null && existingValue != null
                && VEventTools.recurrenceRulesEqual(localValue, existingValue)) {
            return;
        }

        if (!TextUtils.equals(existingValue, localValue)) {
            pendingUpdates.put(diffKey(key), existingValue);
        }
    }

    /**
     * Keys not present in the local values are skipped, so only columns this import sets are
     * compared; a difference stores the provider's value, not the local one.
     */
    private void diffLong(String key, CursorReader cursorReader, ContentValues values) {
        if (key == null) {
            return;
        }

        if (!values.containsKey(key)) {
            return;
        }

        long remoteLongValue = cursorReader.getLong(key);
        long localLongValue = values.getAsLong(key);

        if (remoteLongValue != localLongValue) {
            pendingUpdates.put(diffKey(key), remoteLongValue);
        }
    }

    /**
     * Like diffStringNoDefault, except that a provider value equal to defaultValue is never
     * reported. For ORGANIZER the default is the account email, so a provider organizer equal to
     * that email does not count as a change.
     */
    private void diffStringWithDefault(
            String key, CursorReader cursorReader, ContentValues values, String defaultValue
    ) {
        if (key == null) {
            return;
        }

        if (!values.containsKey(key)) {
            return;
        }

        String localValue = values.getAsString(key);
        String remoteValue = cursorReader.getString(key);

        if (defaultValue != null && TextUtils.equals(remoteValue, defaultValue)) {
            return;
        }

        if (!TextUtils.equals(remoteValue, localValue)) {
            pendingUpdates.put(diffKey(key), remoteValue);
        }
    }

    private void diffStringNoDefault(
            String key, CursorReader cursorReader, ContentValues values
    ) {
        diffStringWithDefault(key, cursorReader, values, null);
    }

    /**
     * Reports a time zone column only when the strings differ and the registry does not resolve
     * both to an equal TimeZone; a null on one side is always reported.
     */
    private void diffTimeZone(String key, CursorReader cursorReader, ContentValues values) {
        if (!values.containsKey(key)) {
            return;
        }

        String remoteValue = cursorReader.getString(key);
        String localValue = values.getAsString(key);

        if (TextUtils.equals(remoteValue, localValue)) {
            return;
        }

        if (localValue != null && remoteValue != null) {
            TimeZone remoteTimeZone = timeZoneProvider.getRegistry().getTimeZone(remoteValue);
            TimeZone localTimeZone = timeZoneProvider.getRegistry().getTimeZone(localValue);

            if (remoteTimeZone != null && remoteTimeZone.equals(localTimeZone)) {
                return;
            }
        }

        pendingUpdates.put(diffKey(key), remoteValue);
    }

    /**
     * Returns the value of the fallback UID extended property for the event, or null when the
     * property is absent or empty.
     */
    private String getSyncId(
            long eventId
    ) {
        Pair remoteValue = EventUidProperties.getUidFallbackProperty(getResolver(), eventId);

        if (remoteValue == null || TextUtils.isEmpty((CharSequence) remoteValue.second)) {
            return null;
        } else {
            return (String) remoteValue.second;
        }
    }

    /**
     * Builds the key under which a differing provider value is kept, for example "title" becomes
     * "diff_title".
     */
    public static final String diffKey(
            String key
    ) {
        return "diff_" + key;
    }

    /**
     * Reverses diffKey by dropping the five characters of "diff_", for example "diff_title"
     * becomes "title"; the argument must carry that prefix.
     */
    public static final String stripDiffPrefix(
            String diffKey
    ) {
        return diffKey.substring(5);
    }

    private boolean hasRecurrenceId(VEvent vEvent) {
        return vEvent.getRecurrenceId() != null && !TextUtils.isEmpty(vEvent.getRecurrenceId()
                .getValue());
    }

    /**
     * JELLY_BEAN_MR1 is API level 17, so this is true on API 16 and below.
     */
    private boolean isLegacyAndroid() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /**
     * A VEVENT without a UID is counted instead of stored.
     */
    private void storeUid(VEvent vEvent, long eventId) {
        String uid = VEventTools.getEventUid(vEvent);

        if (uid != null) {
            storeManualUid(getResolver(), eventId, uid);
        } else {
            missingUidCount++;
        }
    }

    /**
     * Writes or overwrites the event's fallback UID as an extended property row. It converts the
     * URI to a sync adapter URI for the local account type, inserts a new row when none exists,
     * and otherwise updates the existing row by its id (currentUid.first). It returns whether a
     * row was inserted or changed; exceptions are logged and give false.
     */
    public static boolean storeManualUid(BaseProvider resolver, long eventId, String uid) {
        ContentValues uidValues = new ContentValues();
        uidValues.put(ExtendedProperty.EVENT_ID, eventId);
        uidValues.put(ExtendedProperty.NAME, Event.UID_FALLBACK_PROPERTY_NAME);
        uidValues.put(ExtendedProperty.VALUE, uid);

        Uri uidUri = ExtendedProperty.CONTENT_URI;
        if (!CalendarUris.isSyncAdapterUri(uidUri)) {
            uidUri = CalendarUris.toSyncAdapterUri(
                    uidUri, "icalimportexport", AndroidCalendar.ACCOUNT_TYPE_LOCAL
            );
        }

        Pair currentUid = EventUidProperties.getUidFallbackProperty(resolver, eventId);

        if (currentUid == null) {
            try {
                Uri extendedPropertyUri = resolver.insert(uidUri, uidValues);
                log.debug("[{}] event manual uid inserted: {}", extendedPropertyUri);
                return extendedPropertyUri != null;
            } catch (Exception e) {
                log.error("[" + eventId + "] event manual uid insertion failed.", e);
                return false;
            }
        }

        try {
            int updateCount = resolver.update(
                    CalendarUris.appendId(uidUri, (Long) currentUid.first), uidValues, null,
                    null
            );
            log.debug("[{}] event manual uid updated: {}", updateCount);
            return updateCount != 0;
        } catch (Exception e) {
            log.error("[" + eventId + "] event manual uid updating failed.", e);
            return false;
        }
    }

    private void logValues(String message, VEvent event, ContentValues values) {
        StringBuilder valuesLog = new StringBuilder();
        for (Object o : values.valueSet()) {
            Map.Entry entry = (Map.Entry) o;

            valuesLog.append(entry.getKey()).append(":").append(entry.getValue()).append("\n");
        }

        log.warn("{} on Values:\n{}", message, event);
        log.warn("ContentValues:\n{}", valuesLog);
    }

    /**
     * Compares the stored row against the new values and fills pendingUpdates, returning true when
     * anything differs. It must run with a freshly created pendingUpdates, because it only adds to
     * that map.
     */
    private boolean diffEvent(String email, VEvent vevent, Cursor cursor, ContentValues values, long eventId) {
        CursorReader cursorReader = new CursorReader(cursor);

        String existingSyncId = cursorReader.getString(Event._SYNC_ID);

        // A local calendar event with no sync id is forced to update.
        if (TextUtils.isEmpty(existingSyncId) && calendar.isLocalCalendar()) {
            pendingUpdates.put("tmp", "tmp");
        }

        // pendingUpdates is new for each update and the line above only touches it when the sync
        // id is empty, so any existing sync id is copied into values and is kept by the update.
        if (!TextUtils.isEmpty(existingSyncId) && pendingUpdates.size() == 0) {
            values.put(Event._SYNC_ID, existingSyncId);
        }

        if (!googleAccount) {
            diffLong(Event.HAS_EXTENDED_PROPERTIES, cursorReader, values);
        }

        // ORIGINAL_ID is compared only for linked exceptions; a zero means fillFromParent found no
        // parent.
        if (values.containsKey(Event.ORIGINAL_ID) && values.getAsLong(Event.ORIGINAL_ID) != 0) {
            diffLong(Event.ORIGINAL_ID, cursorReader, values);
        }

        diffLong(Event.AVAILABILITY, cursorReader, values);
        diffLong(Event.GUESTS_CAN_MODIFY, cursorReader, values);
        diffLong(Event.HAS_ALARM, cursorReader, values);
        diffLong(Event.STATUS, cursorReader, values);
        diffLong(Event.ORIGINAL_INSTANCE_TIME, cursorReader, values);
        diffLong(Event.ACCESS_LEVEL, cursorReader, values);
        diffStringNoDefault(Event.RDATE, cursorReader, values);
        diffStringNoDefault(Event.EXDATE, cursorReader, values);
        diffString(Event.EXRULE, cursorReader, values);
        diffString(Event.RRULE, cursorReader, values);
        diffDuration(cursorReader, values);
        diffTimeZone(Event.EVENT_END_TIMEZONE, cursorReader, values);
        diffTimeZone(Event.EVENT_TIMEZONE, cursorReader, values);
        diffStringNoDefault(Event.EVENT_LOCATION, cursorReader, values);
        diffStringNoDefault(Event.TITLE, cursorReader, values);
        diffStringNoDefault(Event.DESCRIPTION, cursorReader, values);
        diffStringWithDefault(Event.ORGANIZER, cursorReader, values, email);

        // Without a UID_2445 column the UID is compared through the extended property; Google
        // accounts skip the UID comparison.
        if (Event.UID_2445 == null) {
            diffRecurrenceUid(eventId, vevent);
        } else if (!googleAccount) {
            diffStringNoDefault(Event.UID_2445, cursorReader, values);
        }

        diffLong(Event.DTSTART, cursorReader, values);
        diffLong(Event.DTEND, cursorReader, values);
        diffLong(Event.ALL_DAY, cursorReader, values);

        if (!googleAccount) {
            diffLong(Event.HAS_ATTENDEE_DATA, cursorReader, values);
        }

        return pendingUpdates.size() > 0;
    }

    /**
     * Prepares a recurrence exception's values. It removes its recurrence rule and date lists,
     * converts DURATION into an explicit DTEND, and fills title, description and location from the
     * parent when the exception's own are empty.
     */
    private void fillMissingFields(
            ContentValues values, String title, String description, String eventLocation
    ) {
        values.remove(Event.EXDATE);
        values.remove(Event.RDATE);
        values.remove(Event.RRULE);
        values.remove(Event.EXRULE);

        try {
            // For example, if durationToMillis returns 3,600,000 for "PT1H" and DTSTART is
            // 1,000,000, then DTEND becomes 4,600,000 and DURATION is removed. A parse failure is
            // swallowed and leaves DURATION in place.
            if (values.containsKey(Event.DURATION)) {
                String duration = values.getAsString(Event.DURATION);
                Dur dur = new Dur(duration);
                long dtstart = values.getAsLong(Event.DTSTART);
                long dtend = dtstart + VEventTools.durationToMillis(dur);
                values.put(Event.DTEND, dtend);
                values.remove(Event.DURATION);
            }
        } catch (Exception e) {
        }

        String currentTitle = values.containsKey(Event.TITLE)
                ? values.getAsString(Event.TITLE) : null;
        String currentDescription = values.containsKey(Event.DESCRIPTION)
                ? values.getAsString(Event.DESCRIPTION) : null;
        String currentEventLocation = values.containsKey(Event.EVENT_LOCATION)
                ? values.getAsString(Event.EVENT_LOCATION) : null;

        // Parent values only fill gaps; a non-empty child value is never overwritten.
        if (TextUtils.isEmpty(currentTitle) && !TextUtils.isEmpty(title)) {
            values.put(Event.TITLE, title);
        }

        if (TextUtils.isEmpty(currentDescription) && !TextUtils.isEmpty(description)) {
            values.put(Event.DESCRIPTION, description);
        }

        if (TextUtils.isEmpty(currentEventLocation) && !TextUtils.isEmpty(eventLocation)) {
            values.put(Event.EVENT_LOCATION, eventLocation);
        }
    }

    private void fillParentFields(VEvent vevent, ContentValues values) {
        fillFromParent(vevent, values);
    }

    /**
     * Updates event eventId and returns the provider's row count, or -1 when the comparison found
     * nothing to change. After a write, any differences found are merged into the caller's values
     * together with "diff_marker" = true, so the caller can see which provider fields the import
     * replaced.
     */
    public int updateEvent(
            String email, long eventId, final ContentValues values, VEvent vevent
    ) {
        try {
            if (hasRecurrenceId(vevent)) {
                fillParentFields(vevent, values);
            }

            final int updated;
            pendingUpdates = null;

            if (getImportContext().getSkipUselessUpdates()) {
                // Any failure while reading or comparing the row is swallowed, and the update then
                // goes ahead as if a difference had been found.
                try {
                    pendingUpdates = new ContentValues();
                    Cursor cursor = null;

                    try {
                        cursor = new QueryBuilder(Event.CONTENT_URI, eventId).build()
                                .query(getResolver());

                        if (cursor.moveToNext()) {
                            if (!diffEvent(email, vevent, cursor, values, eventId)) {
                                // Returns before writing; the finally block still adds the
                                // fallback UID to values.
                                return -1;
                            }
                        }
                    } finally {
                        IoUtils.closeQuietly(cursor);
                    }
                } catch (Exception e) {
                }
            }

            // Final values are applied before the sync id is assigned, and both happen after the
            // diff, so generated fields do not take part in the comparison.
            getImportContext().applyEventValues(vevent, values);
            SyncIdGenerator.assignSyncId(values, calendar);
            updated = getResolver().update(
                    CalendarUris.appendId(Event.CONTENT_URI, eventId), values, null, null
            );

            if (updated > 0) {
                if (isLegacyAndroid()) {
                    log.debug("[{}] event manual id insertion.", eventId);
                    storeUid(vevent, eventId);
                }

                // Registering makes this event's id and values available to later recurrence
                // exceptions through fillFromParent.
                getConfiguration().register(eventId, values, vevent);
            } else if (debug) {
                logValues("Update vevent", vevent, values);
            }

            // Merged after the update, so the diff entries are never written to the provider.
            if (pendingUpdates != null && pendingUpdates.size() > 0) {
                pendingUpdates.put("diff_marker", true);
                values.putAll(pendingUpdates);
            }

            return updated;
        } finally {
            fillUidFallback(vevent, values);
        }
    }

    /**
     * Inserts the event and returns its new id, or 0 when the insert gives no URI or no positive
     * id. The instance check, UID storage and registration happen only after a successful insert.
     */
    public long insertEvent(
            VEvent vevent, ContentValues values
    ) {
        try {
            if (hasRecurrenceId(vevent)) {
                fillParentFields(vevent, values);
            }

            getImportContext().applyEventValues(vevent, values);
            SyncIdGenerator.assignSyncId(values, calendar);
            Uri insertUri = getResolver().insert(Event.CONTENT_URI, values);

            if (insertUri == null) {
                if (debug) {
                    logValues("Insert vevent", vevent, values);
                }

                return 0;
            }

            long eventId = CalendarUris.getIdFromUri(insertUri);

            if (eventId <= 0) {
                return 0;
            }

            log.debug("[{}] event inserted.", eventId);

            // If the provider produced no instance at DTSTART, the same values are written again
            // once and checked again; the result of the second check is only logged.
            if (!getImportContext().getSkipInsertCheck() && !checkInstance(
                    eventId, values, false)) {
                try {
                    getResolver().update(CalendarUris.appendId(Event.CONTENT_URI, eventId), values,
                            null, null
                    );
                    checkInstance(eventId, values, true);
                } catch (Exception e) {
                    log.error("[{}] event could not be checked.", eventId);
                }
            }

            if (isLegacyAndroid()) {
                log.debug("[{}] event manual id insertion.", eventId);
                storeUid(vevent, eventId);
            }

            getConfiguration().register(eventId, values, vevent);

            return eventId;
        } finally {
            fillUidFallback(vevent, values);
        }
    }

    /**
     * Logs each non-zero counter once as a warning; the counters are not reset afterwards.
     */
    public void logMissingCounts() {
        if (missingSyncIdCount > 0) {
            log.warn("[{}] Original events sync id was not found…",
                    missingSyncIdCount
            );
        }

        if (missingUidCount > 0) {
            log.warn("[{}] Fallback UIDs missing…", missingUidCount);
        }
    }
}
