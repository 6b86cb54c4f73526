/*
 * Resource-backed error for a missing file write permission, thrown with or without a wrapped
 * cause, always showing the same text.
 */
package tk.beldavio.ical.exceptions;

import app.resources.ResourceIds;

public class NoFileWritePermission extends ResourceException {
    public NoFileWritePermission() {
        super(ResourceIds.error_no_file_write_permission);
    }

    public NoFileWritePermission(Throwable cause) {
        super(ResourceIds.error_no_file_write_permission, cause);
    }
}
