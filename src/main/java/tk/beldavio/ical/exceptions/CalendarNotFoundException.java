/*
 * Resource-backed error with no cause that shows the error_calendar_not_found text.
 */
package tk.beldavio.ical.exceptions;

import app.resources.ResourceIds;

public class CalendarNotFoundException extends ResourceException {
    public CalendarNotFoundException() {
        super(ResourceIds.error_calendar_not_found);
    }
}
