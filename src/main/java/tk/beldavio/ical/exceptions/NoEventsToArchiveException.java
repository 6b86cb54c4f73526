/*
 * Resource-backed error with no cause that shows the error_no_events_to_archive text.
 */
package tk.beldavio.ical.exceptions;

import app.resources.ResourceIds;

public class NoEventsToArchiveException extends ResourceException {
    public NoEventsToArchiveException() {
        super(ResourceIds.error_no_events_to_archive);
    }
}
