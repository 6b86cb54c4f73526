package tk.beldavio.ical;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.resources.ResourceIds;
import tk.beldavio.ical.host.Host;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.model.models.AndroidCalendar;

/** Starts StartActivity as the launcher does and takes it through the startup dialogs. */
final class StartupRun {

    private StartupRun() {
    }

    /** Host.setUp(), which also gives the app's singletons as a new process has them. */
    static void freshProcess() {
        Host.setUp();
    }

    /** After freshProcess(). */
    static ActivityController<StartActivity> launch() {
        return Robolectric.buildActivity(StartActivity.class).setup();
    }

    /** The shown dialog whose title is that string, or null. */
    static AlertDialog dialogTitled(int titleRes) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView title = d.findViewById(androidx.appcompat.R.id.alertTitle);
            if (d.isShowing() && d instanceof AlertDialog && title != null
                    && title.getText().toString().equals(d.getContext().getString(titleRes))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** Launches, accepts the about dialog and closes the others, and waits for the dashboard. */
    static StartActivity started() {
        StartActivity activity = launch().get();
        assertTrue("about dialog", Host.idleUntil(() -> dialogTitled(ResourceIds.l2) != null, 20000));
        dialogTitled(ResourceIds.l2).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                d.dismiss();
            }
        }
        idle(300);
        return activity;
    }

    /** A local calendar in the stand-in provider, made default so that screens need no chooser first. */
    static long defaultCalendar(String name) {
        Context context = RuntimeEnvironment.getApplication();
        long id = Long.parseLong(new AndroidCalendar.Builder().name(name).displayName(name)
                .owner("me@example.org").insert(context).getLastPathSegment());
        PreferencesGen.getInstance(context).setDefaultCalendarId(id);
        return id;
    }

    /** Runs the main looper's tasks due within that many (simulated) milliseconds, e.g. delayed fragment starts. */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.idleFor(200);
    }
}
