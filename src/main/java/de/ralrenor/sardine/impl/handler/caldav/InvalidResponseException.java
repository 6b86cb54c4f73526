/*
 * Checked IOException subtype whose only constructor wraps a cause, so callers can catch it apart
 * from other I/O failures.
 */
package de.ralrenor.sardine.impl.handler.caldav;

import java.io.IOException;

public class InvalidResponseException extends IOException {

    private static final long serialVersionUID = -6403132467567547071L;

    public InvalidResponseException(final Throwable cause) {
        super(cause);
    }
}
