/*
 * Filters and remaps conversion results before CountingProcessListener counts them.
 * setPendingResolution sets an event id filter and an operation pair. Alarm, attendee and event
 * callbacks pass through only for that event, or for every event when the id is 0. Their operation
 * is first rewritten by mapOperation.
 */
package tk.beldavio.ical.sync.converters;

import android.content.ContentValues;
import android.util.Pair;

import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Attendee;

import tk.beldavio.ical.processor.CountingProcessListener;

/**
 * ProcessListener for conversions.
 */
public class ConvertingProcessListener extends CountingProcessListener {
    /**
     * Event id the results are filtered by, 0 for all events.
     */
    private transient long uid;

    /**
     * Operation mapping: results of the first operation are reported as the second.
     */
    private transient Pair pair;

    /**
     * @param eventId    The event-id-filter to be selected.
     * @param resolution The resolution
     */
    public void setPendingResolution(long eventId, Pair resolution) {
        pair = resolution;
        uid = eventId;
    }

    private OPERATION mapOperation(OPERATION operation) {
        // Enum identity check: with pair (UPDATE, INSERT), an UPDATE result is reported as INSERT,
        // and every other operation passes through unchanged.
        if ((pair != null) && (pair.first == operation)) {
            return (OPERATION) pair.second;
        } else {
            return operation;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAlarm(OPERATION operation, STATE state, long eventId,
                        VAlarm alarm, ContentValues vals, int statusId,
                        Exception e) {
        // With uid 42, only results for event 42 are counted; with the default 0, all are.
        if ((uid == 0) || (eventId == uid)) {
            super.onAlarm(mapOperation(operation), state, eventId, alarm, vals, statusId, e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttendee(OPERATION operation, STATE state, long eventId,
                           Attendee attendee, ContentValues vals, int statusId,
                           Exception e) {
        if ((uid == 0) || (eventId == uid)) {
            super.onAttendee(mapOperation(operation), state, eventId, attendee, vals, statusId, e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onEventResult(OPERATION operation, tk.beldavio.ical.processor.ProcessListener.STATE state,
                              long eventId, VEvent event, ContentValues vals, int statusId, Exception e) {
        if ((uid == 0) || (eventId == uid)) {
            super.onEventResult(mapOperation(operation), state, eventId, event, vals, statusId, e);
        }
    }
}
