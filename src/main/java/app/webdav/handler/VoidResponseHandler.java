/*
 * Handler for responses that carry no result: it runs the base status check and returns a null
 * Void, narrowing the return type.
 */
package app.webdav.handler;

import de.ralrenor.sardine.impl.SardineException;

import java.io.InputStream;

public class VoidResponseHandler extends ResponseHandler {
    @Override
    public Void handleResponse(int statusCode, InputStream body, String message) throws SardineException {
        // The base method returns only null, so this cast cannot fail.
        return (Void) super.handleResponse(statusCode, body, message);
    }
}
