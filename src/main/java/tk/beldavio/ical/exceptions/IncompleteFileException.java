/*
 * Resource-backed error for an incomplete file; a ParserException cause adds its last lines.
 */
package tk.beldavio.ical.exceptions;

import app.resources.ResourceIds;

public class IncompleteFileException extends ResourceException {
    public IncompleteFileException(Exception e) {
        super(ResourceIds.error_incomplete_file, e);
    }
}
