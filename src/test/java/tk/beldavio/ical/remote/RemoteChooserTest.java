/*
 * Each test seeds a folder on one of the local servers with a calendar file and an empty sub
 * folder, opens the matching chooser through ChooserLauncher on a bare activity, and compares what
 * the dialog lists against LISTING. listed() renders the entries as text. setUp must run
 * RemoteServers.start() before folder() is called, because put, folder and adapter read the ports
 * and root folders it sets up. The chooser is found through ShadowDialog.getLatestDialog(), so it
 * has to be the newest dialog when listed() runs.
 */
package tk.beldavio.ical.remote;

import static org.junit.Assert.assertEquals;
import static tk.beldavio.ical.remote.RemoteServers.*;

import android.app.Application;
import android.app.Dialog;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import tk.beldavio.ical.host.Host;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.tools.dialog.ChooserLauncher;
import tk.beldavio.ical.tools.dialog.FileEntry;

/** Browsing: ChooserLauncher opens FileChooseDialog on a remote folder of each kind. */
@RunWith(RobolectricTestRunner.class)
public class RemoteChooserTest {

    /**
     * The folder comes first, with a trailing slash, then the file with its byte count and "
     * today". The 370 is the size of /remote/events.ics, which put() copies unchanged.
     */
    private static final String LISTING = "[archive/, team.ics 370 bytes today]";

    private Application app;
    private AppCompatActivity activity;

    @Before
    public void setUp() throws Exception {
        app = Host.setUp();
        RemoteServers.start();
        // setup() takes the activity through its lifecycle, so it can host the chooser dialog.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /** Puts a calendar and a sub folder into /list-KIND/ and returns the folder's adapter. */
    private CredentialInputAdapter folder(String kind) throws Exception {
        // For kind "ftp" this writes root(ftp)/list-ftp/team.ics and makes
        // root(ftp)/list-ftp/archive. The adapter then points at the folder URL, whose path ends
        // in "/".
        RemoteServers.put(kind, "/list-" + kind + "/team.ics", "/remote/events.ics");
        RemoteServers.folder(kind, "/list-" + kind + "/archive");
        return RemoteServers.adapter(kind, "/list-" + kind + "/", USER, PASSWORD);
    }

    /** What the chooser dialog lists once its listing arrived: folders, and files with size and age. */
    private List<String> listed() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = RemoteFavoriteTest.findList(dialog.getWindow().getDecorView());
        // The listing arrives asynchronously, so this waits up to 10000 ms for a non-empty
        // adapter. Its result is ignored here; a timeout shows up in the assertion instead.
        Host.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10000);
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            FileEntry entry = (FileEntry) adapter.getItem(i);
            // "Today" means within 86400000 ms, which is 24 hours, of now on either side. The abs
            // keeps a server clock that runs slightly ahead from being counted as older.
            boolean today = Math.abs(System.currentTimeMillis() - entry.getLastModified()) < 86400000L;
            // A directory becomes "archive/", and a file becomes for example "team.ics 370 bytes
            // today" when it was modified a minute ago.
            names.add(entry.isDirectory() ? entry.getName() + "/"
                    : entry.getName() + " " + entry.getSize() + " bytes" + (today ? " today" : ""));
        }
        return names;
    }

    @Test
    public void ftp() throws Exception {
        CredentialInputAdapter adapter = folder(KIND_FTP);
        ChooserLauncher.launchDirectoryChooser(activity, adapter, adapter.getResource(), null, false);
        assertEquals(LISTING, listed().toString());
    }

    @Test
    public void ftps() throws Exception {
        // The self-signed FTPS certificate has to be in the app's key store before the chooser
        // connects.
        RemoteServers.trustCertificate(app);
        CredentialInputAdapter adapter = folder(KIND_FTPS);
        ChooserLauncher.launchDirectoryChooser(activity, adapter, adapter.getResource(), null, false);
        assertEquals(LISTING, listed().toString());
    }

    @Test
    public void sftp() throws Exception {
        CredentialInputAdapter adapter = folder(KIND_SFTP);
        // SFTP has its own launcher, while FTP and FTPS share the directory chooser.
        ChooserLauncher.launchSftpChooser(activity, adapter, adapter.getResource(), null, false);
        assertEquals(LISTING, listed().toString());
    }

    @Test
    public void webdav() throws Exception {
        CredentialInputAdapter adapter = folder(KIND_WEBDAV);
        // The WebDAV chooser takes the resource as a URL (toUrl()) rather than as the Resource
        // itself.
        ChooserLauncher.launchCalDavChooser(activity, adapter, adapter.getResource().toUrl(), null, false);
        assertEquals(LISTING, listed().toString());
    }
}
