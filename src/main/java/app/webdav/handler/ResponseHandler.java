/*
 * Base validation for HTTP responses: the status must be in the 200–299 range and the body
 * non-null. Otherwise the body is closed and a SardineException carrying the status and message is
 * thrown.
 */
package app.webdav.handler;

import app.io.IoUtils;

import de.ralrenor.sardine.impl.SardineException;

import java.io.InputStream;

public abstract class ResponseHandler {
    public Object handleResponse(int statusCode, InputStream body, String message) throws SardineException {
        // Example: a 404 is rejected, and so is a 204 that arrives without a body.
        if (statusCode < 200 || statusCode >= 300 || body == null) {
            IoUtils.closeQuietly(body);
            throw new SardineException("Unexpected response", statusCode, message);
        }

        return null;
    }
}
