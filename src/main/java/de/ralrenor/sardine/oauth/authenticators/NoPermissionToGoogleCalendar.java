/*
 * IOException subtype whose constructor only wraps a cause, for callers to catch separately.
 */
package de.ralrenor.sardine.oauth.authenticators;

import java.io.IOException;

public class NoPermissionToGoogleCalendar extends IOException {

    public NoPermissionToGoogleCalendar(final Throwable pCause) {
        super(pCause);
    }

}
