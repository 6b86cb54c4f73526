/*
 * Copies the same events resource onto each server kind and loads it with
 * CalendarLoader.loadCalendarDefault through an adapter carrying the test user's credentials. It
 * then compares the event UIDs, in order, against a fixed list. WEB reads over plain HTTP from the
 * same apache2 folder that WEBDAV uses. The FTPS test trusts the certificate first, as the other
 * FTPS tests do.
 */
package tk.beldavio.ical.remote;

import static org.junit.Assert.assertEquals;
import static tk.beldavio.ical.remote.RemoteServers.*;

import android.app.Application;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.component.VEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.calendar.task.CalendarLoader;
import tk.beldavio.ical.host.Host;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;

/** The read of a remote source: CalendarLoader through the adapter's connection handle. */
@RunWith(RobolectricTestRunner.class)
public class RemoteImportTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.setUp();
        RemoteServers.start();
    }

    private List<String> importFrom(String kind) throws Exception {
        // The path carries the kind string: KIND_WEB, which is "http", gives /in/http.ics in the
        // www folder.
        RemoteServers.put(kind, "/in/" + kind + ".ics", "/remote/events.ics");
        CredentialInputAdapter adapter = RemoteServers.adapter(kind, "/in/" + kind + ".ics", USER, PASSWORD);
        Calendar calendar = CalendarLoader.loadCalendarDefault(app, adapter);
        List<String> uids = new ArrayList<>();
        // UIDs are collected in component order, so the expected string also fixes the order of
        // the events in the resource.
        for (Object event : calendar.getComponents(Component.VEVENT)) {
            uids.add(((VEvent) event).getUid().getValue());
        }
        return uids;
    }

    @Test
    public void ftp() throws Exception {
        assertEquals("[remote-1@test, remote-2@test]", importFrom(KIND_FTP).toString());
    }

    @Test
    public void ftps() throws Exception {
        RemoteServers.trustCertificate(app);
        assertEquals("[remote-1@test, remote-2@test]", importFrom(KIND_FTPS).toString());
    }

    @Test
    public void sftp() throws Exception {
        assertEquals("[remote-1@test, remote-2@test]", importFrom(KIND_SFTP).toString());
    }

    @Test
    public void web() throws Exception {
        assertEquals("[remote-1@test, remote-2@test]", importFrom(KIND_WEB).toString());
    }

    @Test
    public void webdav() throws Exception {
        assertEquals("[remote-1@test, remote-2@test]", importFrom(KIND_WEBDAV).toString());
    }
}
