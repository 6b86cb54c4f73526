package tk.beldavio.ical.exceptions;

import java.io.IOException;

/**
 * Could not connect to host
 */
public class CouldNotConnectException extends IOException {
}
