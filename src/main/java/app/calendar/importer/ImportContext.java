/*
 * Holds the VEVENTs of one parsed calendar and two lookup maps filled as events are written: local
 * event id to the ContentValues written, and master UID to local id. load must run before
 * getEvents or size, because the event list is created there. Import processors call register
 * after each write and read the maps to link recurrence exceptions to their parent.
 */
package app.calendar.importer;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Uid;

import util.ListSorter;

public class ImportContext {

    /**
     * Keys are boxed local event ids, so lookups must use Long keys to match.
     */
    private Map valuesByLocalId = new HashMap();

    /**
     * Holds only events without a recurrence id, so each UID maps to its master event.
     */
    private Map idsByUid = new HashMap();

    private Calendar calendar;

    private List events;

    public ImportContext(
            Calendar calendar
    ) {
        this.calendar = calendar;
    }

    /**
     * Needs events to be created first, which load does before calling it.
     */
    private void addEvents(
            ComponentList eventList
    ) {
        for (Object event : eventList) {
            events.add(event);
        }

        sortEvents();
    }

    /**
     * Stores the values for every written event, but maps the UID only for masters with a
     * non-empty UID; a repeated UID keeps the last id registered.
     */
    public void register(
            long localId, ContentValues contentValues, VEvent event
    ) {
        valuesByLocalId.put(localId, contentValues);

        if (event.getRecurrenceId() == null) {
            final Uid uid = event.getUid();
            if (uid != null && !TextUtils.isEmpty(uid.getValue())) {
                idsByUid.put(uid.getValue(), localId);
            }
        }
    }

    /**
     * When the calendar has no VEVENT components an empty list is created, so size returns 0
     * rather than failing.
     */
    public void load(
    ) {
        final ComponentList eventList = calendar.getComponents("VEVENT");

        if (eventList != null && eventList.size() > 0) {
            events = new ArrayList(eventList.size());
            addEvents(eventList);
        } else {
            events = new ArrayList(0);
        }
    }

    private void sortEvents(
    ) {
        // Events without a recurrence id come before recurrence instances.
        ListSorter.sort(
                events,
                new Comparator() {
                    public int compareEvents(
                            VEvent event, VEvent event2) {
                        final int e1IsRecurringInstance = event.getRecurrenceId() != null ? 1 : 0;
                        final int e2IsRecurringInstance =
                                event2.getRecurrenceId() != null ? 1 : 0;

                        if (e1IsRecurringInstance == e2IsRecurringInstance) {
                            return 0;
                        } else {
                            return e1IsRecurringInstance == 0 ? -1 : 1;
                        }
                    }

                    @Override
                    public int compare(
                            Object o, Object o2
                    ) {
                        return compareEvents((VEvent) o, (VEvent) o2);
                    }
                }
        );
    }

    public void reset(
    ) {
    }

    /**
     * events is null until load runs, so this and getEvents require load first.
     */
    public int size(
    ) {
        return events.size();
    }

    public Map getValuesById(
    ) {
        return valuesByLocalId;
    }

    public Iterable<VEvent> getEvents(
    ) {
        return events;
    }

    public Map getIdsByUid(
    ) {
        return idsByUid;
    }
}
