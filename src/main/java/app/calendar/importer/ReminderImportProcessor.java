/*
 * Writes reminder rows to the calendar provider through the shared provider from the base class.
 */
package app.calendar.importer;

import android.content.ContentValues;
import android.net.Uri;

import app.provider.proxy.BaseProvider;
import app.support.CalendarUris;

import tk.beldavio.ical.model.models.Reminder;
import tk.beldavio.ical.processor._import.ImportConfiguration;

public class ReminderImportProcessor extends AbstractImportProcessor {

    public ReminderImportProcessor(
            BaseProvider resolver, ImportContext importContext, ImportConfiguration configuration) {
        super(resolver, importContext, configuration);
    }

    /**
     * Returns the new reminder id taken from the insert URI, or 0 when the provider returns no
     * URI; the values must already hold the event reference.
     */
    public long insertReminder(
            long eventId, ContentValues values
    ) {
        final Uri insertUri = getResolver().insert(Reminder.CONTENT_URI, values);

        if (insertUri != null) {
            return CalendarUris.getIdFromUri(insertUri);
        }

        return 0;
    }

    /**
     * Returns the number of rows the provider changed for this reminder id, so 0 means nothing was
     * updated.
     */
    public int updateReminder(
            long reminderId, ContentValues values
    ) {
        Uri updateUri = CalendarUris.appendId(Reminder.CONTENT_URI, reminderId);
        return getResolver().update(updateUri, values, null, null);
    }
}
