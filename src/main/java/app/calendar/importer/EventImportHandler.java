/*
 * Callbacks that copy a VEVENT's data into provider ContentValues and apply default values to the
 * event.
 */
package app.calendar.importer;

import android.content.ContentValues;

import net.fortuna.ical4j.model.component.VEvent;

public interface EventImportHandler {

    void applyValues(
            final VEvent vEvent,
            final ContentValues values
    );

    void applyDefaults(
            final VEvent vEvent
    );
}
