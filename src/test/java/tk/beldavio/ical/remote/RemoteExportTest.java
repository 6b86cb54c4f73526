/*
 * Builds a local calendar "work" with two one-hour events through the content resolver and exports
 * it with ExportProcessor to each kind of local server. It then parses the file the server wrote,
 * straight from disk with ical4j, and compares the event titles. setUp must retrieve the calendar
 * before calling addEvent, since each event row carries calendar.getId(). A
 * CountingProcessListener receives the export's outcome, and its success record is checked for a
 * failed read-back before the file is read. writeCheckKeepsAnExistingTarget checks separately that
 * canWrite leaves existing WebDAV and local files byte for byte as they were.
 */
package tk.beldavio.ical.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tk.beldavio.ical.remote.RemoteServers.*;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.component.VEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.provider.proxy.BaseProvider;
import tk.beldavio.ical.host.Host;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.ExportProcessor;
import tk.beldavio.ical.processor._export.ExportConfiguration;

/** The write to a remote target: ExportProcessor through the adapter's connection handle. */
@RunWith(RobolectricTestRunner.class)
public class RemoteExportTest {

    private Application app;
    private AndroidCalendar calendar;

    @Before
    public void setUp() throws Exception {
        app = Host.setUp();
        RemoteServers.start();
        // insert returns the new calendar row's Uri. Querying that Uri and calling retrieve()
        // yields the AndroidCalendar with its id.
        Uri uri = new AndroidCalendar.Builder().name("work").displayName("Work").insert(app);
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            calendar = new AndroidCalendar().retrieve(cursor);
        }
        // The two starts are 86400000 ms apart, one day. The expected title order matches the
        // order of these inserts.
        addEvent("Remote review", 1718006400000L);
        addEvent("Remote retro", 1718092800000L);
    }

    private void addEvent(String title, long start) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendar.getId());
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DTSTART, start);
        // Each event lasts 3600000 ms, one hour, and is stored with the UTC time zone.
        values.put(CalendarContract.Events.DTEND, start + 3600000L);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
    }

    /** Exports the calendar to the kind's server and returns the titles the server's file holds. */
    private List<String> exportTo(String kind) throws Exception {
        // For KIND_SFTP the target is /out/sftp/work.ics. The folder is created and opened up
        // first, so that the server's own user can write into it.
        String path = "/out/" + kind + "/work.ics";
        RemoteServers.folder(kind, "/out/" + kind);
        CountingProcessListener listener = new CountingProcessListener();
        new ExportProcessor(app, BaseProvider.forResolver(app), calendar, listener)
                .export(null, RemoteServers.adapter(kind, path, USER, PASSWORD), false, false, new ExportConfiguration(0));
        assertFalse("read back differs", listener.getSuccess().isVerificationFailed());
        List<String> titles = new ArrayList<>();
        // The written file is read from the server's folder on disk, at root(kind) joined with the
        // URL path, not over the protocol.
        try (InputStream in = new FileInputStream(new File(root(kind), path))) {
            Calendar written = new CalendarBuilder().build(in);
            // getComponents is used untyped here, so each component is cast to VEvent.
            for (Object event : written.getComponents(Component.VEVENT)) {
                titles.add(((VEvent) event).getSummary().getValue());
            }
        }
        return titles;
    }

    @Test
    public void ftp() throws Exception {
        assertEquals("[Remote review, Remote retro]", exportTo(KIND_FTP).toString());
    }

    @Test
    public void ftps() throws Exception {
        // The certificate has to be trusted before the FTPS export connects.
        RemoteServers.trustCertificate(app);
        assertEquals("[Remote review, Remote retro]", exportTo(KIND_FTPS).toString());
    }

    @Test
    public void sftp() throws Exception {
        assertEquals("[Remote review, Remote retro]", exportTo(KIND_SFTP).toString());
    }

    @Test
    public void webdav() throws Exception {
        assertEquals("[Remote review, Remote retro]", exportTo(KIND_WEBDAV).toString());
    }

    /** The write check that runs before an export target is taken leaves a file that is already there as it was. */
    @Test
    public void writeCheckKeepsAnExistingTarget() throws Exception {
        // Both calls copy the same resource, one into the WebDAV root and one into the FTP root.
        // The FTP copy is used only as a plain local file, never through FTP.
        File onServer = RemoteServers.put(KIND_WEBDAV, "/out/kept.ics", "/remote/events.ics");
        File local = RemoteServers.put(KIND_FTP, "/out/kept.ics", "/remote/events.ics");
        // Both files come from the same resource, so these bytes serve as the expected content for
        // both targets afterwards.
        byte[] content = Files.readAllBytes(local.toPath());
        CredentialInputAdapter[] targets = {RemoteServers.adapter(KIND_WEBDAV, "/out/kept.ics", USER, PASSWORD),
                new CredentialInputAdapter(new Resource(Uri.fromFile(local)), null, null, CredentialInputAdapter.TYPE.FILE)};
        for (CredentialInputAdapter target : targets) {
            // canWrite has to report true for both targets. The byte comparisons that follow show
            // that the check neither rewrote nor truncated the existing files.
            assertTrue(target.getConnectionHandle(app, calendar).canWrite(app));
        }
        assertArrayEquals(content, Files.readAllBytes(onServer.toPath()));
        assertArrayEquals(content, Files.readAllBytes(local.toPath()));
    }
}
