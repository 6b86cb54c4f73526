/*
 * Resource-backed error that wraps its cause and shows the error_empty_event_body text.
 */
package tk.beldavio.ical.exceptions;

import app.resources.ResourceIds;

public class EmptyEventBodyException extends ResourceException {
    public EmptyEventBodyException(Throwable cause) {
        super(ResourceIds.error_empty_event_body, cause);
    }
}
