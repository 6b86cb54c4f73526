/*
 * Resource-backed error with no cause that shows the error_calendar_deleted_on_server text.
 */
package tk.beldavio.ical.exceptions;

import app.resources.ResourceIds;

public class CalendarDeletedOnServerSideException extends ResourceException {

    public CalendarDeletedOnServerSideException() {
        super(ResourceIds.error_calendar_deleted_on_server);
    }
}
