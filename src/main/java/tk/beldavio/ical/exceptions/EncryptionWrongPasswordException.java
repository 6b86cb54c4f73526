/*
 * Resource-backed error with no cause that shows the error_encryption_wrong_password text.
 */
package tk.beldavio.ical.exceptions;

import app.resources.ResourceIds;

public class EncryptionWrongPasswordException extends ResourceException {
    public EncryptionWrongPasswordException() {
        super(ResourceIds.error_encryption_wrong_password);
    }
}
