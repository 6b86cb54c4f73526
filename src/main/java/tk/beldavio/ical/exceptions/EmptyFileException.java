/*
 * Resource-backed error for an empty file; a ParserException cause adds its last lines.
 */
package tk.beldavio.ical.exceptions;

import app.resources.ResourceIds;

public class EmptyFileException extends ResourceException {
    public EmptyFileException(Exception e) {
        super(ResourceIds.error_empty_file, e);
    }
}
