/*
 * Default parser base that reads one line per call through BufferedReader.readLine and returns the
 * entry list unchanged, leaving parseEntry to subclasses.
 */
package app.ftp;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;

public abstract class FtpListParserBase implements FtpListParser {
    @Override // app.ftp.FtpListParser
    public String readLine(BufferedReader bufferedReader) throws IOException {
        return bufferedReader.readLine();
    }

    @Override // app.ftp.FtpListParser
    public List preprocessEntries(List list) {
        return list;
    }
}
