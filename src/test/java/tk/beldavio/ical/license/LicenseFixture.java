package tk.beldavio.ical.license;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.vending.licensing.LicenseChecker;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.host.Host;
import tk.beldavio.ical.licensing.LicenseController;
import tk.beldavio.icalimportexport.generic.R;

/** The host's part for the licence tests: a fresh process, the started app, its dialogs. */
public final class LicenseFixture {

    private LicenseFixture() {
    }

    /** A fresh process (the host resets the app's singletons) with the licence stand-ins as new. */
    public static Application newProcess() {
        LicenseController.destroy();
        LicenseChecker.resetForTest();
        Application app = Host.setUp();
        return app;
    }

    public static StartActivity start(Intent intent) {
        intent.setClassName(org.robolectric.RuntimeEnvironment.getApplication(), StartActivity.class.getName());
        return Robolectric.buildActivity(StartActivity.class, intent).setup().get();
    }

    /** Starts the app and closes the licence notice and the about terms. */
    public static StartActivity startPastDialogs() {
        StartActivity activity = start(new Intent(Intent.ACTION_MAIN));
        click(awaitDialog(activity.getString(R.string.j7)), DialogInterface.BUTTON_NEGATIVE);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        if (about.isShowing()) {
            click(about, DialogInterface.BUTTON_POSITIVE);
        }
        Host.idleUntil(() -> !activity.findViewById(R.id.ad_view).isShown(), 5000);
        return activity;
    }

    /** Waits for a showing dialog with the given title, or whose message holds the given words. */
    public static AlertDialog awaitDialog(String title) {
        AlertDialog[] found = new AlertDialog[1];
        assertTrue("no dialog " + title, Host.idleUntil(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                TextView titleView = dialog.findViewById(R.id.alertTitle);
                TextView messageView = dialog.findViewById(android.R.id.message);
                if (dialog.isShowing() && (titleView != null && title.contentEquals(titleView.getText())
                        || messageView != null && messageView.getText().toString().contains(title))) {
                    found[0] = (AlertDialog) dialog;
                    return true;
                }
            }
            return false;
        }, 20000));
        return found[0];
    }

    public static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        Host.idleFor(200);
    }
}
