/*
 * Runs imports and existence checks against the local servers with a wrong password or a missing
 * path, and checks which exception, HTTP status or localized message each protocol produces.
 * load() goes through CalendarLoader.loadCalendarDefault with an adapter from RemoteServers, the
 * same read path that a working import takes. All files sit under /err on each server; put()
 * replaces an existing file, so the tests can share the folder.
 */
package tk.beldavio.ical.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static tk.beldavio.ical.remote.RemoteServers.*;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileNotFoundException;

import app.calendar.task.CalendarLoader;
import app.resources.ResourceIds;
import de.ralrenor.sardine.impl.SardineException;
import tk.beldavio.ical.exceptions.ExceptionToString;
import tk.beldavio.ical.exceptions.FtpException;
import tk.beldavio.ical.exceptions.InvalidUsernamePasswordException;
import tk.beldavio.ical.host.Host;
import tk.beldavio.ical.inputAdapters.connectionhandles.AbstractConnectionHandle;

/** The error paths the connection handles check: wrong credentials and a missing file. */
@RunWith(RobolectricTestRunner.class)
public class RemoteErrorTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.setUp();
        RemoteServers.start();
    }

    /**
     * Only the kind, path and password vary; the user is USER in every call.
     */
    private void load(String kind, String path, String password) throws Exception {
        CalendarLoader.loadCalendarDefault(app, RemoteServers.adapter(kind, path, USER, password));
    }

    @Test
    public void wrongPasswordGivesTheAppsOwnError() throws Exception {
        RemoteServers.put(KIND_FTP, "/err/events.ics", "/remote/events.ics");
        RemoteServers.put(KIND_WEBDAV, "/err/events.ics", "/remote/events.ics");
        // FTP turns the refused login into the app's InvalidUsernamePasswordException. WebDAV lets
        // Sardine's exception through with HTTP 401, and ExceptionToString has to map that to a
        // message starting with the invalid-credentials string.
        assertThrows(InvalidUsernamePasswordException.class, () -> load(KIND_FTP, "/err/events.ics", "wrong"));
        SardineException denied = assertThrows(SardineException.class, () -> load(KIND_WEBDAV, "/err/events.ics", "wrong"));
        assertEquals(401, denied.getStatusCode());
        assertTrue(ExceptionToString.getErrorMessage(denied, app)
                .startsWith(app.getString(ResourceIds.error_invalid_username_password)));
    }

    /** exists() is what the export's overwrite prompt and the "only test the connection" import ask. */
    @Test
    public void existsTellsAPresentFromAMissingFile() throws Exception {
        // FTPS and WEB are not covered by this loop. Each kind gets its own present.ics, and the
        // connection handles are built with a null calendar.
        for (String kind : new String[]{KIND_FTP, KIND_SFTP, KIND_WEBDAV}) {
            RemoteServers.put(kind, "/err/present.ics", "/remote/events.ics");
            AbstractConnectionHandle present = RemoteServers.adapter(kind, "/err/present.ics", USER, PASSWORD)
                    .getConnectionHandle(app, null);
            AbstractConnectionHandle missing = RemoteServers.adapter(kind, "/err/missing.ics", USER, PASSWORD)
                    .getConnectionHandle(app, null);
            // The kind is the assertion message, so a failure names the protocol.
            assertTrue(kind, present.exists(app));
            assertFalse(kind, missing.exists(app));
        }
    }

    @Test
    public void importOfAMissingFileSaysNotFound() throws Exception {
        // Only the FTP side gets /err made here, so on FTP just the file is absent.
        RemoteServers.folder(KIND_FTP, "/err");
        FtpException ftp = assertThrows(FtpException.class, () -> load(KIND_FTP, "/err/missing.ics", PASSWORD));
        // The FtpException message carries the server's reply code, and 550 is expected at its
        // start.
        assertTrue(ftp.getMessage(), ftp.getMessage().startsWith("550"));
        // SFTP reports the missing file as FileNotFoundException. Plain HTTP raises a
        // SardineException whose message maps to the not-found string.
        assertThrows(FileNotFoundException.class, () -> load(KIND_SFTP, "/err/missing.ics", PASSWORD));
        SardineException web = assertThrows(SardineException.class, () -> load(KIND_WEB, "/err/missing.ics", PASSWORD));
        assertTrue(ExceptionToString.getErrorMessage(web, app).startsWith(app.getString(ResourceIds.error_not_found)));
    }
}
