/*
 * Resource-backed error with no cause that shows the error_processing_cancelled text.
 */
package tk.beldavio.ical.exceptions;

import app.resources.ResourceIds;

public class ProcessingCancelledException extends ResourceException {
    public ProcessingCancelledException() {
        super(ResourceIds.error_processing_cancelled);
    }
}
