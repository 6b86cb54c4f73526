/*
 * IOException subtype with no message or cause, so callers can tell it apart only by its type.
 */
package tk.beldavio.ical.exceptions;

import java.io.IOException;

public class CalendarCouldNotBeLockedException extends IOException {
    public CalendarCouldNotBeLockedException() {
        super();
    }

}
