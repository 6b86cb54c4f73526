/*
 * Resource-backed error that wraps its cause and shows the error_deferred_task_not_reattachable
 * text.
 */
package tk.beldavio.ical.exceptions;

import app.resources.ResourceIds;

public class DeferredTaskNotReattachableException extends ResourceException {
    public DeferredTaskNotReattachableException(Throwable cause) {
        super(ResourceIds.error_deferred_task_not_reattachable, cause);
    }
}
