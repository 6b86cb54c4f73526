/*
 * Walks the licence features the way a user meets them, with a fresh process per test and the
 * licence refused: the startup dialog, the licence item in the toolbar, the upgrade item, the buy
 * nag after a manual import, and the nag's spacing in Preferences. Dialogs are found and dismissed
 * through LicenseFixture's awaitDialog and click, which idle the app between steps. Started
 * activities and services are read back from the Robolectric shadows and built by hand. One test
 * forces the flavour by writing AppType's cachedType field; tearDown sets it back to null so later
 * tests read it afresh.
 */
package tk.beldavio.ical.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tk.beldavio.ical.license.LicenseFixture.awaitDialog;
import static tk.beldavio.ical.license.LicenseFixture.click;
import static tk.beldavio.ical.license.LicenseFixture.start;
import static tk.beldavio.ical.license.LicenseFixture.startPastDialogs;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import app.license.impl.AbstractServerLicenseImpl;

import tk.beldavio.ical.LicenseActivity;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.host.Host;
import tk.beldavio.ical.licensing.AppType;
import tk.beldavio.ical.licensing.LicenseController;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.services.detachedprocessing.DetachedProcessorService;
import tk.beldavio.icalimportexport.generic.R;

/**
 * From the user's side, with the licence server stand-in refusing: the startup check, the
 * licence screen, the upgrade item and the buy nag.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseScreensTest {

    private Application app;

    @Before
    public void setUp() {
        app = LicenseFixture.newProcess();
    }

    @After
    public void tearDown() {
        // The flavour as the package name gives it.
        ReflectionHelpers.setStaticField(AppType.class, "cachedType", null);
    }

    @Test
    public void startupCheckShowsTheServersRefusalThenTheAppGoesOn() {
        StartActivity activity = start(new Intent(Intent.ACTION_MAIN));
        AlertDialog licenseDialog = awaitDialog(app.getString(R.string.j7));

        // The server answered with a refusal: the unlicensed text, not the "could not reach" one.
        assertEquals(LicenseController.LICENSE.PREMIUM_UNLICENSED, LicenseController.getInstance(app).getLicense());
        // The whole message must equal R.string.l7.
        assertEquals(app.getString(R.string.l7), Host.messageOf(licenseDialog));
        View loader = activity.findViewById(R.id.ad_view);
        // The view with id ad_view is still shown while the dialog is up, so startup has not gone
        // past it yet.
        assertTrue(loader.isShown());

        click(licenseDialog, DialogInterface.BUTTON_NEGATIVE);
        // Dismissing the first dialog leads to a second one titled by R.string.l2, whose positive
        // button lets startup continue.
        click(awaitDialog(app.getString(R.string.l2)), DialogInterface.BUTTON_POSITIVE);

        // That view hiding while the activity is not finishing shows that the app carried on past
        // the refusal.
        assertTrue(Host.idleUntil(() -> !loader.isShown(), 5000));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void licenceItemOpensTheLicenceScreenWithTheUnlockCodeAndTheServersAnswer() {
        StartActivity activity = startPastDialogs();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.menu_license).isVisible());
        // Triggers the menu item as a tap would; the started intent is then read back and the
        // screen is built from it.
        toolbar.getMenu().performIdentifierAction(R.id.menu_license, 0);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(), intent.getComponent().getClassName());
        LicenseActivity screen = Robolectric.buildActivity(LicenseActivity.class, intent).setup().get();

        String code = ((TextView) screen.findViewById(R.id.license_unlock_code)).getText().toString();
        // Three groups of four uppercase hex digits joined by dashes, such as 1A2B-3C4D-5E6F, and
        // it must equal what AbstractServerLicenseImpl derives for this app.
        assertTrue(code, code.matches("[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}"));
        assertEquals(AbstractServerLicenseImpl.generateUnlockCode(app), code);

        TextView status = screen.findViewById(R.id.license_status);
        String refused = app.getString(LicenseController.LICENSE.PREMIUM_UNLICENSED.getTitleRes());
        // The status text arrives asynchronously, so this polls for up to 15 s until it equals the
        // title resource of PREMIUM_UNLICENSED.
        assertTrue(status.getText().toString(), Host.idleUntil(() -> refused.contentEquals(status.getText()), 15000));
    }

    @Test
    public void upgradeItemOpensTheLicenceScreenHereAndTheStoreInOtherFlavours() {
        StartActivity activity = startPastDialogs();
        tryPremiumFromUpgradeItem(activity);
        // In this flavour the upgrade path starts LicenseActivity for a result.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(LicenseActivity.class.getName(), started.intent.getComponent().getClassName());

        // Forcing the FREE type makes the same path open the store instead of the licence screen.
        ReflectionHelpers.setStaticField(AppType.class, "cachedType", AppType.TYPE.FREE);
        tryPremiumFromUpgradeItem(activity);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store URI names this package with .premium appended.
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName() + ".premium"), store.getData());
    }

    @Test
    public void firstManualImportShowsTheBuyNagWhichLeadsToTheLicenceScreen() throws Exception {
        long calendarId = Long.parseLong(new AndroidCalendar.Builder().name("work").displayName("Work").insert(app).getLastPathSegment());
        // The default calendar and the about acceptance are stored before the activity starts.
        PreferencesGen.getInstance(app).setDefaultCalendarId(calendarId);
        PreferencesGen.getInstance(app).setAboutAccepted();
        File file = new File(app.getFilesDir(), "visit.ics");
        // Copied from the test resources into app storage so that a file URI can go into the VIEW
        // intent.
        try (InputStream in = getClass().getResourceAsStream("/license/visit.ics")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        StartActivity activity = start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/calendar"));
        click(awaitDialog(app.getString(R.string.j7)), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.insert_import_button) != null
                && activity.findViewById(R.id.insert_import_button).isShown(), 10000));
        activity.findViewById(R.id.insert_import_button).performClick();
        // The system's part: the foreground service the screen started.
        assertTrue(Host.idleUntil(() -> shadowOf(app).peekNextStartedService() != null, 10000));
        // Robolectric only records a started service, so the test builds DetachedProcessorService
        // from the captured intent and calls onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(DetachedProcessorService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        // Matched on message text, since awaitDialog also accepts words found in a dialog's
        // message.
        click(awaitDialog("1 of 1 processed"), DialogInterface.BUTTON_NEUTRAL);

        // The R.string.v2 dialog's positive button, then the Info dialog's neutral one: the same
        // two steps tryPremiumFromUpgradeItem takes.
        click(awaitDialog(app.getString(R.string.v2)), DialogInterface.BUTTON_POSITIVE);
        click(awaitDialog("Info"), DialogInterface.BUTTON_NEUTRAL);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LicenseActivity.class.getName(), started.intent.getComponent().getClassName());
    }

    @Test
    public void buyNagComesOnTheFirstAndThenEveryThirdTime() {
        Preferences preferences = PreferencesGen.getInstance(app);
        StringBuilder shown = new StringBuilder();
        // showBuyDialog is read before each increment, so run 1 sees the untouched count; the nag
        // must show on runs 1, 4 and 7 and on no others.
        for (int run = 1; run <= 7; run++) {
            shown.append(preferences.showBuyDialog() ? 'x' : '.');
            preferences.incrementBuyDialog();
        }
        assertEquals("x..x..x", shown.toString());
    }

    /** Upgrade item, then "Try premium" and the notice that follows. */
    private void tryPremiumFromUpgradeItem(StartActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Triggers the upgrade item as a tap would; the two dialogs that follow are then confirmed
        // in order.
        toolbar.getMenu().performIdentifierAction(R.id.menu_upgrade, 0);
        click(awaitDialog(app.getString(R.string.v2)), DialogInterface.BUTTON_POSITIVE);
        click(awaitDialog("Info"), DialogInterface.BUTTON_NEUTRAL);
    }
}
