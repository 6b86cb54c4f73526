/*
 * Resource-backed error with no cause; openIntent answers it with an app-settings Intent.
 */
package tk.beldavio.ical.exceptions;

import app.resources.ResourceIds;

public class NoCalendarPermission extends ResourceException {

    public NoCalendarPermission() {
        super(ResourceIds.error_no_calendar_permission);
    }
}
