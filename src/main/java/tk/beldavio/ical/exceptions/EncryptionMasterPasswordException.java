/*
 * Resource-backed error that wraps its cause and shows the error_encryption_master_password text.
 */
package tk.beldavio.ical.exceptions;

import app.resources.ResourceIds;

public class EncryptionMasterPasswordException extends ResourceException {
    public EncryptionMasterPasswordException(Throwable cause) {
        super(ResourceIds.error_encryption_master_password, cause);
    }
}
