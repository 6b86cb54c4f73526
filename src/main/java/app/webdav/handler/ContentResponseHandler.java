/*
 * Response handlers that first run the status check in ResponseHandler and then turn the body into
 * a result through the parseBody method that subclasses implement.
 */
package app.webdav.handler;

import de.ralrenor.sardine.impl.SardineException;

import java.io.InputStream;

public abstract class ContentResponseHandler extends ResponseHandler {

    @Override
    public Object handleResponse(int statusCode, InputStream body, String message) throws SardineException {
        // The base check throws on a non-2xx status or a null body, so parseBody only ever
        // receives a non-null body from a 2xx response.
        super.handleResponse(statusCode, body, message);
        return parseBody(body);
    }

    protected abstract Object parseBody(InputStream body);
}
