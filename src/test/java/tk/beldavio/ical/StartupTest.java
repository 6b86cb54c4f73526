/*
 * Drives StartActivity through its start checks under Robolectric and asserts where each answer
 * leads: the about dialog, the licence refusal, the calendar permission rationale, a missing
 * calendar provider and a stored crash. Each test starts from StartupRun.freshProcess(), launches,
 * waits with Host.idleUntil for a dialog and presses one of its buttons through press(). It then
 * checks whether the activity finishes, the showAbout preference, the licence server's request
 * count or the fragment in the container. The last test starts past the dialogs and walks the
 * drawer.
 */
package tk.beldavio.ical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

import app.fragments.DashboardFragment;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import tk.beldavio.ical.host.Host;
import tk.beldavio.ical.model.PreferencesGen;
import org.robolectric.util.ReflectionHelpers;
import tk.beldavio.ical.licensing.LicenseController;

/** The checks every start runs before the Dashboard, and the drawer that leads from it. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Before
    public void setUp() {
        // Each test starts as a new process would, so no answer or licence state from one test
        // reaches the next.
        StartupRun.freshProcess();
    }

    /**
     * Clicks, then runs the main looper's tasks due now, so the work the click posts is done
     * before the caller asserts.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        StartupRun.idle(0);
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The refused licence shows its error, the about dialog is accepted, then the Dashboard is usable. */
    @Test
    public void startupChecksLeadToTheDashboard() {
        // The count before launch lets the later check see only the requests this start made.
        int asked = Host.licenseServer().getRequestCount();
        StartActivity activity = StartupRun.launch().get();
        // ViewIds.ad_view acts as the loader here: it stays visible until both startup dialogs are
        // answered.
        View loader = activity.findViewById(ViewIds.ad_view);

        // By the time the l2 dialog is up, the licence server has been asked and its refusal
        // dialog, titled j7, is open too.
        assertTrue(Host.idleUntil(() -> StartupRun.dialogTitled(ResourceIds.l2) != null, 20000));
        assertTrue("the licence server was asked", Host.licenseServer().getRequestCount() > asked);
        AlertDialog licence = StartupRun.dialogTitled(ResourceIds.j7);
        assertNotNull("licence error shown", licence);
        assertEquals(activity.getString(ResourceIds.l7), message(licence));
        assertEquals(View.VISIBLE, loader.getVisibility());

        // Positive on the l2 dialog clears showAbout, so later starts skip it.
        press(StartupRun.dialogTitled(ResourceIds.l2), DialogInterface.BUTTON_POSITIVE);
        assertFalse(PreferencesGen.getInstance(activity).showAbout());
        // With the j7 dialog still open the loader stays, so the Dashboard waits for both dialogs.
        assertEquals("waits for the licence dialog", View.VISIBLE, loader.getVisibility());
        press(licence, DialogInterface.BUTTON_NEGATIVE);

        // Closing the last dialog hides the loader and leaves a DashboardFragment in the
        // container, with the activity still running.
        assertEquals(View.INVISIBLE, loader.getVisibility());
        assertFalse(activity.isFinishing());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(ViewIds.fragmentContainer) instanceof DashboardFragment);
    }

    @Test
    public void declinedAboutQuits() {
        StartActivity activity = StartupRun.launch().get();
        assertTrue(Host.idleUntil(() -> StartupRun.dialogTitled(ResourceIds.l2) != null, 20000));
        // Negative finishes the activity and leaves showAbout true, so the next start asks again.
        press(StartupRun.dialogTitled(ResourceIds.l2), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertTrue(PreferencesGen.getInstance(activity).showAbout());
    }

    /** Without calendar permission the rationale comes first, the request follows; a refusal ends the app. */
    @Test
    public void refusedCalendarPermissionQuits() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        StartActivity activity = StartupRun.launch().get();
        Dialog rationale = ShadowDialog.getLatestDialog();
        // The s3 string holds HTML, so it is rendered and trimmed to match the plain text the
        // dialog shows; contains allows text around it.
        assertTrue(message(rationale).contains(Html.fromHtml(activity.getString(ResourceIds.s3), 0).toString().trim()));
        rationale.dismiss();
        StartupRun.idle(0);

        String[] requested = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(requested).contains(Manifest.permission.READ_CALENDAR));
        // Answers as the system would on refusal: one DENIED result per requested permission, in
        // the same order.
        int[] denied = new int[requested.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(200, requested, denied);
        StartupRun.idle(0);
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        error.dismiss();
        StartupRun.idle(0);
        assertTrue(activity.isFinishing());
        // LicenseController's static instance stays null, so no licence check began.
        assertNull("no boot ran, so no licence check", ReflectionHelpers.getStaticField(LicenseController.class, "instance"));
    }

    @Test
    public void missingCalendarProviderQuits() {
        // A null provider under the com.android.calendar authority leaves the resolver without a
        // calendar provider.
        ShadowContentResolver.registerProviderInternal("com.android.calendar", null);
        int asked = Host.licenseServer().getRequestCount();
        StartActivity activity = StartupRun.launch().get();
        assertTrue(Host.idleUntil(() -> StartupRun.dialogTitled(ResourceIds.noCalendarSupportTitle) != null, 20000));
        press(StartupRun.dialogTitled(ResourceIds.noCalendarSupportTitle), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // The unchanged request count shows the provider check stops the start before the licence
        // check.
        assertEquals("no licence check without a provider", asked, Host.licenseServer().getRequestCount());
    }

    /** A crash stored by the previous run is offered for a report once, then forgotten. */
    @Test
    public void previousCrashIsOfferedOnce() throws Exception {
        File stored = new File(RuntimeEnvironment.getApplication().getCacheDir(), "exception.bak");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(stored))) {
            out.writeObject(new IllegalStateException("last run"));
        }
        StartupRun.launch();
        assertTrue(Host.idleUntil(() -> StartupRun.dialogTitled(ResourceIds.l2) != null, 20000));
        // When the start reaches the l2 dialog, the v1 dialog offering the crash is shown and the
        // file is already deleted, so a second start cannot offer it again.
        assertNotNull(StartupRun.dialogTitled(ResourceIds.v1));
        assertFalse(stored.exists());
    }

    /** Each drawer item opens its screen without a crash. */
    @Test
    public void drawerOpensEachScreen() {
        StartupRun.defaultCalendar("Work");
        StartActivity activity = StartupRun.started();
        NavigationView nav = activity.findViewById(ViewIds.navigationView);
        // ids and screens are parallel: the menu item at each index must open the fragment whose
        // simple class name sits at that index.
        int[] ids = {ViewIds.menuImport, ViewIds.menuExport, ViewIds.menuChooseCalendar, ViewIds.menuCalDav,
                ViewIds.menuTransfer, ViewIds.menuImportSettings, ViewIds.menuExportOptions,
                ViewIds.menuTransferSettings, ViewIds.menuTools};
        String[] screens = {"FavoriteImportFragment", "ExportFragment", "ChooseCalendarFragment",
                "CalDavScheduleFragment", "CalendarTransferFragment", "ImportSettingsFragment",
                "ExportOptionsFragment", "TransferSettingsFragment", "ToolsFragment"};
        for (int i = 0; i < ids.length; i++) {
            nav.getMenu().performIdentifierAction(ids[i], 0);
            StartupRun.idle(300);
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(ViewIds.fragmentContainer);
            assertEquals(screens[i], shown.getClass().getSimpleName());
            // A non-null view shows the fragment was created, and the checked item shows the
            // drawer marks the open screen.
            assertNotNull(shown.getView());
            assertTrue(nav.getMenu().findItem(ids[i]).isChecked());
        }
    }
}
