/*
 * Resource-backed error with no cause that shows the error_no_events_to_export text.
 */
package tk.beldavio.ical.exceptions;

import app.resources.ResourceIds;

public class NoEventsToExportException extends ResourceException {
    public NoEventsToExportException() {
        super(ResourceIds.error_no_events_to_export);
    }
}
