/*
 * Resource-backed error that wraps its cause and shows the error_icloud_two_step text.
 */
package tk.beldavio.ical.exceptions;

import app.resources.ResourceIds;

public class ICloudTwoStepException extends ResourceException {
    public ICloudTwoStepException(Throwable cause) {
        super(ResourceIds.error_icloud_two_step, cause);
    }
}
