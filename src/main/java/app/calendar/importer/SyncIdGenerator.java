/*
 * Sets the _SYNC_ID of event content values before they are stored, depending on the calendar kind
 * and on whether the event came from CalDAV. An event without a SYNC_HREF gets a nanoTime-based id
 * only in a local calendar that has no id yet, and any id it has is removed in a synced calendar.
 * A CalDAV event uses its href as the id.
 */
package app.calendar.importer;

import android.content.ContentValues;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.Event;

public abstract class SyncIdGenerator {
    private static final Logger LOG = LoggerFactory.getLogger("tk.beldavio.ical.processor._import.SyncIdGenerator");

    public static void assignSyncId(ContentValues eventData, AndroidCalendar calendar) {
        if (!eventData.containsKey(Event.SYNC_HREF)) {
            if (calendar.isLocalCalendar()){
                if (eventData.containsKey(Event._SYNC_ID)){
                    return;
                }
                String syncId = Long.toString(System.nanoTime());
                eventData.put(Event._SYNC_ID, syncId);
                LOG.debug("Added sync id for local calendar: {}", syncId);
            }
            else{
                if (eventData.containsKey(Event._SYNC_ID)){
                    eventData.remove(Event._SYNC_ID);
                }
                LOG.debug("Creating event for synced calendar, won't add syncid.");
            }
        } else {
            if (!eventData.containsKey(Event.ORIGINAL_INSTANCE_TIME)) {
                String syncId = eventData.getAsString(Event.SYNC_HREF);
                eventData.put(Event._SYNC_ID, syncId);
                LOG.debug("Added caldav parent sync id: {}", syncId);
            } else {
                // A child instance has its original instance time appended to the href. For
                // example, href /cal/a.ics with time 1000 gives /cal/a.ics1000, which is distinct
                // from the parent's id /cal/a.ics.
                String syncId = eventData.getAsString(Event.SYNC_HREF) + eventData.getAsString(Event.ORIGINAL_INSTANCE_TIME);
                eventData.put(Event._SYNC_ID, syncId);
                LOG.debug("Added caldav child sync id: {}", syncId);
            }
        }
    }
}
