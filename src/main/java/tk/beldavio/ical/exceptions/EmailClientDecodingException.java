/*
 * Resource-backed error that wraps its cause and shows the error_email_client_decoding text.
 */
package tk.beldavio.ical.exceptions;

import app.resources.ResourceIds;

public class EmailClientDecodingException extends ResourceException {
    public EmailClientDecodingException(Throwable cause) {
        super(ResourceIds.error_email_client_decoding, cause);
    }
}
