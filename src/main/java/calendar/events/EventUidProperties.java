/*
 * Finds the UID fallback extended property stored for one event. It returns the row id and the
 * stored value of the first matching row, or null when the event has no such row.
 */
package calendar.events;

import android.database.Cursor;
import android.util.Pair;

import tk.beldavio.ical.model.ExtendedProperty;
import tk.beldavio.ical.model.models.Event;

import app.support.CursorReader;

import app.provider.proxy.BaseProvider;

import app.io.IoUtils;

public abstract class EventUidProperties {
    public static Pair<Long, String> getUidFallbackProperty(BaseProvider baseProvider, long eventId) {
        Pair<Long, String> uidFallbackPair = null;
        Cursor uidFallback = null;

        try {
            // The property name and the event id are passed as bind arguments rather than
            // concatenated into the selection.
            uidFallback = baseProvider.query(ExtendedProperty.CONTENT_URI, null,
                    ExtendedProperty.NAME + " = ? AND " + ExtendedProperty.EVENT_ID + " = ? ",
                    new String[]{Event.UID_FALLBACK_PROPERTY_NAME, Long.toString(eventId)}, null);

            if (uidFallback.moveToNext()) {
                CursorReader cursorReader = new CursorReader(uidFallback);
                uidFallbackPair = Pair.create(cursorReader.getLong(ExtendedProperty._ID), cursorReader.getString(ExtendedProperty.VALUE));
            }
        } finally {
            // Runs even when reading fails, so the cursor is closed on every path.
            IoUtils.closeQuietly(uidFallback);
        }

        return uidFallbackPair;
    }
}
