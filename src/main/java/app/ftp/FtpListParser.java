/*
 * Contract for reading raw FTP listing lines, preprocessing the collected list and parsing each
 * entry into an FTPFile.
 */
package app.ftp;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;

public interface FtpListParser {
    String readLine(BufferedReader bufferedReader) throws IOException;

    List preprocessEntries(List list);

    FTPFile parseEntry(String entry);
}
