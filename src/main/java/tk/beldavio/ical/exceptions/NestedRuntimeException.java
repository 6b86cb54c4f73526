/*
 * Wraps any throwable as unchecked; ExceptionToString unwraps one such layer before classifying
 * it.
 */
package tk.beldavio.ical.exceptions;

public class NestedRuntimeException extends RuntimeException {
    public NestedRuntimeException(Throwable e) {
        super(e);
    }
}
