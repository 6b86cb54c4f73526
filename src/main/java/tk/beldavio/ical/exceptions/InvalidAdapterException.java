/*
 * Resource-backed error with no cause that shows the error_invalid_adapter text.
 */
package tk.beldavio.ical.exceptions;

import app.resources.ResourceIds;

public class InvalidAdapterException extends ResourceException {
    public InvalidAdapterException() {
        super(ResourceIds.error_invalid_adapter);
    }
}
