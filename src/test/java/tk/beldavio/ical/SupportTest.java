/*
 * Asks for the support report from two buttons, presses on through the F4 dialog and reads the zip
 * behind the resulting ACTION_SEND intent. setUp gives a fresh process already past the startup
 * dialogs. report() performs the click and returns the share intent. unzip() maps each zip entry's
 * name to its UTF-8 text, which the tests search for log lines.
 */
package tk.beldavio.ical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.resources.ResourceIds;
import app.resources.ViewIds;
import tk.beldavio.ical.host.Host;

/** The support report, a zip of the log files offered through a share intent. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    private StartActivity activity;

    @Before
    public void setUp() {
        StartupRun.freshProcess();
        activity = StartupRun.started();
    }

    /**
     * Runs the click, idles so the F4 dialog appears, then presses positive; peek leaves the
     * intent queued while waiting, and getNextStartedActivity then takes it.
     */
    private Intent report(Runnable ask) {
        ask.run();
        StartupRun.idle(0);
        AlertDialog failure = StartupRun.dialogTitled(ResourceIds.F4);
        failure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("share intent", Host.idleUntil(() -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && Intent.ACTION_SEND.equals(next.getAction());
        }, 20000));
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Entries of the zip behind the Uri, read as another app would, through the content resolver. */
    private Map<String, String> unzip(Uri uri) throws Exception {
        Map<String, String> entries = new HashMap<>();
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             ZipInputStream zip = new ZipInputStream(in)) {
            // transferTo copies only the current entry, because ZipInputStream ends each entry's
            // stream at that entry's end.
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                zip.transferTo(text);
                entries.put(entry.getName(), text.toString("UTF-8"));
            }
        }
        return entries;
    }

    @Test
    public void drawerSupportButtonSharesTheLogs() throws Exception {
        // Logs a marker before the report, so the test can find its own line in the zipped log.
        LoggerFactory.getLogger("support.test").error("Marker line for the report");
        Intent send = report(() -> activity.findViewById(ViewIds.supportButton).performClick());

        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file goes out as a content Uri under the app's fileprovider authority, not as a file
        // path.
        assertEquals("content", uri.getScheme());
        assertEquals(activity.getPackageName() + ".fileprovider", uri.getAuthority());
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("support"));
        String logs = unzip(uri).get("logs.log");
        assertTrue(logs.contains("LOGFILE: ical.log"));
        assertTrue(logs.contains("Marker line for the report"));
        assertTrue("the start's own lines", logs.contains("Bootin up started"));
    }

    /** A second process writes into logs/logs_proc_*, which the report zips as an entry of its own. */
    @Test
    public void otherProcessLogsGetTheirOwnEntry() throws Exception {
        // Builds another process's log folder holding one line of log and one empty file.
        java.io.File proc = new java.io.File(activity.getFilesDir(), "logs/logs_proc_sync");
        proc.mkdirs();
        java.nio.file.Files.write(new java.io.File(proc, "ical.log").toPath(), "sync process line\n".getBytes());
        java.nio.file.Files.write(new java.io.File(proc, "empty.log").toPath(), new byte[0]);
        Intent send = report(() -> activity.findViewById(ViewIds._reportBug).performClick());

        Map<String, String> entries = unzip(send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(entries.get("logs_proc_sync.log").contains("sync process line"));
        // The empty file goes unnamed in the process entry, and the main entry holds none of the
        // other process's lines.
        assertTrue("empty files are left out", !entries.get("logs_proc_sync.log").contains("empty.log"));
        assertTrue(!entries.get("logs.log").contains("sync process line"));
    }
}
