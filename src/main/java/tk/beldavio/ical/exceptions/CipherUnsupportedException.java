/*
 * Plain checked exception for an unsupported cipher, built from either a cause or a message.
 */
package tk.beldavio.ical.exceptions;

public class CipherUnsupportedException extends Exception {
    public CipherUnsupportedException(Throwable cause) {
        super(cause);
    }

    public CipherUnsupportedException(String message) {
        super(message);
    }
}
