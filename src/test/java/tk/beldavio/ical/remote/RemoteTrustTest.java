package tk.beldavio.ical.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static tk.beldavio.ical.remote.RemoteServers.*;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.security.cert.CertificateException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import app.calendar.task.CalendarLoader;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.exceptions.ExceptionToString;
import tk.beldavio.ical.host.Host;

/**
 * An FTPS server whose certificate nobody trusts yet: the import puts it to the user on the
 * activity in front (InteractiveTrustManager), a rejection fails the connection, an acceptance is
 * kept in the app's key store.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteTrustTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.setUp();
        RemoteServers.start();
        RemoteServers.put(KIND_FTPS, "/trust/events.ics", "/remote/events.ics");
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName(app.getPackageName(), StartActivity.class.getName());
        Robolectric.buildActivity(StartActivity.class, intent).setup();
        // The activity in front, its about dialog accepted, is where the certificate is put.
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleFor(300);
    }

    /** Starts the import off the main thread, as the app's tasks do. */
    private FutureTask<Calendar> startImport() {
        FutureTask<Calendar> task = new FutureTask<>(() -> CalendarLoader.loadCalendarDefault(app,
                RemoteServers.adapter(KIND_FTPS, "/trust/events.ics", USER, PASSWORD)));
        new Thread(task).start();
        return task;
    }

    /** Waits for the certificate dialog of the test server and answers it with the given button. */
    private void answerTrustDialog(Dialog before, int button) {
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing(), 15000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame("no trust dialog", before, dialog);
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains(certificate().getSubjectX500Principal().getName().replace(",", ", ")));
        dialog.getButton(button).performClick();
    }

    private Calendar finish(FutureTask<Calendar> task) throws Exception {
        assertTrue("import did not end", Host.idleUntil(task::isDone, 15000));
        return task.get();
    }

    @Test
    public void unknownCertificateRaisesTheTrustDialog() throws Exception {
        FutureTask<Calendar> rejected = startImport();
        answerTrustDialog(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        try {
            finish(rejected);
            fail("a rejected certificate must not connect");
        } catch (ExecutionException e) {
            assertTrue(String.valueOf(e.getCause()), ExceptionToString.containsCause(e.getCause(), CertificateException.class));
        }

        FutureTask<Calendar> accepted = startImport();
        answerTrustDialog(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(2, finish(accepted).getComponents(Component.VEVENT).size());

        // Accepted for good: the next connection asks nobody.
        Dialog last = ShadowDialog.getLatestDialog();
        assertEquals(2, finish(startImport()).getComponents(Component.VEVENT).size());
        assertSame(last, ShadowDialog.getLatestDialog());
    }
}
