/*
 * Checks the settings screen: every check box writes its preference on the click itself and shows
 * it again when the screen is reopened. Time-outs typed in seconds through an input dialog are
 * stored in milliseconds, and out-of-range values are refused. The one-click and time-zone rows
 * clear their state and then hide. setUp starts a fresh activity, and each test compares what the
 * screen shows with what PreferencesGen returns after every action.
 */
package tk.beldavio.ical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import app.resources.ViewIds;
import settings.SettingsFragment;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.views.HelpCheckBox;

/** The settings screen that the drawer header's settings button opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    private StartActivity activity;
    private Preferences preferences;

    @Before
    public void setUp() {
        StartupRun.freshProcess();
        activity = StartupRun.started();
        // Values are read back through this object after each click to see what the screen saved.
        preferences = PreferencesGen.getInstance(activity);
    }

    private View openSettings() {
        activity.findViewById(ViewIds.settingsButton).performClick();
        StartupRun.idle(300);
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(ViewIds.fragmentContainer);
        assertTrue(shown instanceof SettingsFragment);
        return shown.getView();
    }

    private static CheckBox box(View screen, int id) {
        View view = screen.findViewById(id);
        // Some boxes are wrapped in a HelpCheckBox; the click and the checked state belong to its
        // inner CheckBox.
        return view instanceof HelpCheckBox ? ((HelpCheckBox) view).getCheckBox() : (CheckBox) view;
    }

    /** Types into the time-out field's input dialog and confirms; true when the dialog closed. */
    private static boolean enterTimeout(View screen, int id, String seconds) {
        screen.findViewById(id).performClick();
        // Takes the dialog that the click opened as the latest one shown, then fills its edit
        // field and presses the positive button.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(ViewIds.X)).setText(seconds);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartupRun.idle(0);
        // The dialog stays open when the value is refused, so false means refused.
        return !dialog.isShowing();
    }

    @Test
    public void eachShownPreferenceIsSavedAndReadBack() {
        View screen = openSettings();
        // Box ids and preference getters are paired by position: box i must show getter i, and
        // clicking it must flip the stored value at once.
        int[] boxes = {ViewIds.G2, ViewIds.P2, ViewIds.T2, ViewIds.U2, ViewIds.u2, ViewIds.F2,
                ViewIds.M2, ViewIds.L2, ViewIds.A2, ViewIds.C2, ViewIds.B2};
        BooleanSupplier[] stored = {preferences::isUpdateCheckEnabled, preferences::isOneClickAutoClose,
                preferences::isSkipInsertCheck, preferences::isSupportDeprecatedCiphers,
                preferences::isAnimateFragmentTransitions, preferences::isEnableQuiteFailedLogging,
                preferences::isLogHeaders, preferences::isLogBody, preferences::isLogEvents,
                preferences::isLogReminders, preferences::isLogParticipants};
        // Each starting state is kept so that the reopened screen can be checked against the
        // flipped value.
        boolean[] before = new boolean[boxes.length];
        for (int i = 0; i < boxes.length; i++) {
            before[i] = box(screen, boxes[i]).isChecked();
            assertEquals("shown " + i, stored[i].getAsBoolean(), before[i]);
            box(screen, boxes[i]).performClick();
            assertEquals("saved " + i, !before[i], stored[i].getAsBoolean());
        }
        assertTrue(enterTimeout(screen, ViewIds.K2, "45"));
        assertTrue(enterTimeout(screen, ViewIds.N2, "150"));
        assertTrue(enterTimeout(screen, ViewIds.O2, "60"));
        // Seconds are stored as milliseconds: 45 becomes 45000, 150 becomes 150000.
        assertEquals(45000, preferences.getConnectTimeout());
        assertEquals(150000, preferences.getReadTimeout());
        assertEquals(60000, preferences.getWriteTimeout());
        ((EditText) screen.findViewById(ViewIds.V2)).setText(" Agent/1 ");
        // the refused licence hides the premium-only planner-or-import default
        assertEquals(View.GONE, screen.findViewById(ViewIds.Q2).getVisibility());

        ((NavigationView) activity.findViewById(ViewIds.navigationView)).getHeaderView(0).performClick();
        // The user agent is saved only when the screen is left, here by a tap on the drawer
        // header; surrounding spaces are trimmed, so " Agent/1 " is stored as "Agent/1".
        StartupRun.idle(300);
        assertEquals("saved when leaving", "Agent/1", preferences.getUserAgent());

        // Reopens the screen so that the checks below read what it shows from storage.
        screen = openSettings();
        for (int i = 0; i < boxes.length; i++) {
            assertEquals("read back " + i, !before[i], box(screen, boxes[i]).isChecked());
        }
        // Stored milliseconds are shown again as seconds, 45000 as "45".
        assertEquals("45", ((TextView) screen.findViewById(ViewIds.K2)).getText().toString());
        assertEquals("150", ((TextView) screen.findViewById(ViewIds.N2)).getText().toString());
        assertEquals("60", ((TextView) screen.findViewById(ViewIds.O2)).getText().toString());
        assertEquals("Agent/1", ((TextView) screen.findViewById(ViewIds.V2)).getText().toString());
    }

    /** Time-outs outside their range (connect 10-100 s, read 10-180 s) keep the dialog open and the old value. */
    @Test
    public void timeoutOutsideItsRangeIsRefused() {
        View screen = openSettings();
        // The connect time-out before any attempt; each refused entry must leave it unchanged.
        int connect = preferences.getConnectTimeout();
        // 9 and 101 lie just outside the connect range; 99999999999 also exceeds Integer.MAX_VALUE
        // (2147483647) and must be refused rather than crash.
        assertFalse(enterTimeout(screen, ViewIds.K2, "9"));
        // A refused dialog stays open, so it is dismissed before the next try.
        ShadowDialog.getLatestDialog().dismiss();
        assertFalse(enterTimeout(screen, ViewIds.K2, "101"));
        ShadowDialog.getLatestDialog().dismiss();
        assertFalse(enterTimeout(screen, ViewIds.K2, "99999999999"));
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(connect, preferences.getConnectTimeout());
        // 180 is the top of the read range and is accepted, stored as 180000.
        assertTrue(enterTimeout(screen, ViewIds.N2, "180"));
        assertEquals(180000, preferences.getReadTimeout());
    }

    /** The one-click and time-zone rows show only while there is something to turn off or clear. */
    @Test
    public void rowsTurnTheirStateOff() {
        // Both states are turned on before the screen opens, so both rows start out visible.
        preferences.setUseOneClickImport(true);
        preferences.saveTimeZoneMappings("Mars/Olympus", "Europe/Berlin");
        View screen = openSettings();
        View oneClick = screen.findViewById(ViewIds.D2);
        View zones = screen.findViewById(ViewIds.S2);
        assertEquals(View.VISIBLE, oneClick.getVisibility());
        assertEquals(View.VISIBLE, zones.getVisibility());
        // One click each clears the state and hides its row, and no confirmation dialog is left
        // open.
        oneClick.performClick();
        zones.performClick();
        assertFalse(preferences.useOneClickImport());
        assertFalse(preferences.hasTimeZoneMappings());
        assertEquals(View.GONE, oneClick.getVisibility());
        assertEquals(View.GONE, zones.getVisibility());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d.isShowing());
        }
    }
}
