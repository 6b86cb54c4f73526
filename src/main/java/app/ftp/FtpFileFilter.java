/*
 * Callback contract deciding whether a listed FTP entry is kept.
 */
package app.ftp;

import org.apache.commons.net.ftp.FTPFile;

public interface FtpFileFilter {
    boolean accept(FTPFile file);
}
