/*
 * Signals missing filesystem read access; getErrorMessage turns it into storage or permission
 * hints.
 */
package tk.beldavio.ical.exceptions;

public class NoFsReadPermission extends Exception {
    public NoFsReadPermission(Exception exception) {
        super(exception);
    }

    public NoFsReadPermission() {
        super();
    }
}
