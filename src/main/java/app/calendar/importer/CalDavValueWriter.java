/*
 * Writes CalDAV sync bookkeeping into an imported event's content values: the etag and relative
 * href of the CalDavEvent, a keep marker, and cleared dirty and deleted flags. applyValues reads
 * the CalDavEvent given through setCalDavEvent, so that setter has to be called first.
 */
package app.calendar.importer;

import android.content.ContentValues;
import android.provider.CalendarContract;
import android.text.TextUtils;

import de.ralrenor.sardine.model.caldav.CalDavEvent;

import net.fortuna.ical4j.model.component.VEvent;

import tk.beldavio.ical.model.models.Event;

public class CalDavValueWriter implements EventImportHandler {
    private CalDavEvent calDavEvent;

    @Override
    public void applyDefaults(VEvent event) {
    }

    @Override
    public void applyValues(VEvent event, ContentValues contentValues) {
        contentValues.put(Event.SYNC_ETAG, calDavEvent.geteTag());
        contentValues.put(Event.SYNC_HREF, calDavEvent.getRelativeHref());
        contentValues.put(Event.SYNC_NOTDELETETAG, "keep");

        // Not dirty.
        contentValues.put(Event.DIRTY, 0);

        // Not deleted.
        contentValues.put(Event.DELETED, 0);

        // The custom app URI is stored only when the URL property exists and its value is
        // non-empty, so no empty URI is written.
        if ((event.getUrl() != null) && (!TextUtils.isEmpty(event.getUrl().getValue()))){
            contentValues.put(CalendarContract.Events.CUSTOM_APP_URI, event.getUrl().getValue());
        }

    }

    public void setCalDavEvent(CalDavEvent calDavEvent) {
        this.calDavEvent = calDavEvent;
    }
}
