package tk.beldavio.ical.exceptions;

import java.io.IOException;

/**
 * If the username or password is incorrect
 */
public class InvalidUsernamePasswordException extends IOException {
}
