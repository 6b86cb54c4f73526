/*
 * Carries an FTP failure message; getErrorMessage puts the error_ftp text in front of it.
 */
package tk.beldavio.ical.exceptions;

import java.io.IOException;

public class FtpException extends IOException {
    public FtpException(String msg) {
        super(msg);
    }
}
