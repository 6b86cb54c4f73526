/*
 * Signals missing filesystem write access; getErrorMessage turns it into storage or permission
 * hints.
 */
package tk.beldavio.ical.exceptions;

public class NoFsWritePermission extends Exception {
    public NoFsWritePermission(Exception exception) {
        super(exception);
    }

    public NoFsWritePermission() {
        super();
    }
}
