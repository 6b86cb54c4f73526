/*
 * Resource-backed error with no cause that shows the error_directory_creation_failed text.
 */
package tk.beldavio.ical.exceptions;

import app.resources.ResourceIds;

public class DirectoryCreationFailedException extends ResourceException {
    public DirectoryCreationFailedException() {
        super(ResourceIds.error_directory_creation_failed);
    }
}
