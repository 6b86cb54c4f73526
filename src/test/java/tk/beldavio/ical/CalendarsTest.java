/*
 * Drives the calendar screens of a started StartActivity under Robolectric: opening the chooser
 * from the drawer, creating, editing and deleting a calendar, picking one for a screen that needs
 * it, and refusing invalid or unconfirmed changes. Each test first sets up calendar rows and
 * stored preferences, then starts the activity, clicks views and waits through StartupRun.idle. It
 * then checks both the fragment now shown and the provider's row. The helpers share the activity
 * field, so a test must assign it before calling openChooser, click or topCalendar.
 */
package tk.beldavio.ical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.CalendarContract.Calendars;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.calendar.ui.ChooseCalendarFragment;
import app.calendar.ui.CreateCalendarFragment;
import app.fragments.BaseCalendarFragment;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import tk.beldavio.ical.host.Host;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.views.HelpCheckBox;
import tk.beldavio.icalimportexport.generic.R;

/** Choosing, creating, editing and deleting device calendars (rows of the stand-in provider). */
@RunWith(RobolectricTestRunner.class)
public class CalendarsTest {

    /**
     * Assigned by each test through StartupRun.started; the helpers read it, so calling them
     * earlier throws a NullPointerException.
     */
    private StartActivity activity;

    @Before
    public void setUp() {
        // Runs before every test, ahead of any calendar rows or preferences that the test inserts.
        StartupRun.freshProcess();
    }

    private Fragment shown() {
        // The fragment in the main container; after each navigation this tells which screen the
        // test is on.
        return activity.getSupportFragmentManager().findFragmentById(ViewIds.fragmentContainer);
    }

    private View openChooser() {
        ((NavigationView) activity.findViewById(ViewIds.navigationView)).getMenu()
                .performIdentifierAction(ViewIds.menuChooseCalendar, 0);
        // Gives the menu action time to put the chooser in place before the screen is checked.
        StartupRun.idle(300);
        assertTrue(shown() instanceof ChooseCalendarFragment);
        return shown().getView();
    }

    /** Clicks a button of the current screen and returns the screen then shown. */
    private View click(View screen, int id) {
        screen.findViewById(id).performClick();
        StartupRun.idle(300);
        // Looks the screen up again after the click, because the click may have replaced the
        // fragment, and the passed-in view then belongs to the old screen.
        return shown().getView();
    }

    private static void type(View screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** The provider's row of that calendar, or null. */
    private static ContentValues row(long id) {
        // Selects the one row by _ID with a bound argument; try-with-resources closes the cursor
        // on both the found and the not-found path.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Calendars.CONTENT_URI,
                null, Calendars._ID + " = ?", new String[]{Long.toString(id)}, null)) {
            if (!c.moveToFirst()) {
                // The delete test polls for this null to know that the row is gone.
                return null;
            }
            ContentValues values = new ContentValues();
            // Copies every column of the row, so callers read values by their CalendarContract
            // column names.
            android.database.DatabaseUtils.cursorRowToContentValues(c, values);
            return values;
        }
    }

    private static long calendar(String name, String accountType) {
        // Inserts a calendar directly, without the UI, and returns its id, parsed from the last
        // path segment of the returned row URI; tests pass either the local account type or a sync
        // account type.
        return Long.parseLong(new AndroidCalendar.Builder().name(name).displayName(name).owner("me@example.org")
                .accountName("me@example.org").accountType(accountType)
                .insert(RuntimeEnvironment.getApplication()).getLastPathSegment());
    }

    private AndroidCalendar topCalendar() {
        // Assumes the shown fragment is a BaseCalendarFragment; a ClassCastException here means
        // the test is on an unexpected screen.
        return ((BaseCalendarFragment) shown()).getTopCalendar();
    }

    @Test
    public void createdCalendarIsMadeTheDefault() {
        // Starts with no calendar, so the one created here is the only row.
        activity = StartupRun.started();
        View create = click(openChooser(), ViewIds.choose_calendar_create);
        assertTrue(shown() instanceof CreateCalendarFragment);
        type(create, ViewIds.create_calendar_owner, "me@example.org");
        type(create, ViewIds.create_calendar_display_name, "Holidays");
        type(create, ViewIds.create_calendar_name, "holidays");

        // Saving returns to the chooser with the new calendar selected; the row checks confirm
        // that each typed field went to its own column, that the account type is local and that
        // VISIBLE is 1.
        View chooser = click(create, ViewIds.create_calendar_save);
        assertTrue(shown() instanceof ChooseCalendarFragment);
        AndroidCalendar chosen = ((tk.beldavio.ical.views.CalendarView) chooser.findViewById(ViewIds.choose_calendar_view)).getCalendar();
        assertNotNull("the new calendar is selected", chosen);
        ContentValues row = row(chosen.getId());
        assertEquals("Holidays", row.getAsString(Calendars.CALENDAR_DISPLAY_NAME));
        assertEquals("holidays", row.getAsString(Calendars.NAME));
        assertEquals("me@example.org", row.getAsString(Calendars.OWNER_ACCOUNT));
        assertEquals(AndroidCalendar.ACCOUNT_TYPE_LOCAL, row.getAsString(Calendars.ACCOUNT_TYPE));
        assertEquals(1, (int) row.getAsInteger(Calendars.VISIBLE));

        // Selecting stores the calendar as the default in preferences and shows it as the top
        // calendar; the select button is then hidden.
        click(chooser, ViewIds.select_button);
        assertEquals(chosen.getId(), PreferencesGen.getInstance(activity).getDefaultCalendarId());
        assertEquals(chosen.getId(), topCalendar().getId());
        assertEquals(View.GONE, chooser.findViewById(ViewIds.select_button).getVisibility());
    }

    @Test
    public void calendarIsEditedThenDeleted() {
        // Created as the default before start, so the chooser opens on it and its edit button
        // edits this calendar.
        long id = StartupRun.defaultCalendar("Work");
        activity = StartupRun.started();
        View edit = click(openChooser(), ViewIds.choose_calendar_edit);
        assertEquals("Work", ((EditText) edit.findViewById(ViewIds.create_calendar_display_name)).getText().toString());
        type(edit, ViewIds.create_calendar_display_name, "Office");
        ((HelpCheckBox) edit.findViewById(ViewIds.create_calendar_visible)).getCheckBox().performClick();
        View chooser = click(edit, ViewIds.create_calendar_save);
        assertEquals("Office", row(id).getAsString(Calendars.CALENDAR_DISPLAY_NAME));
        assertEquals(0, (int) row(id).getAsInteger(Calendars.VISIBLE));

        chooser.findViewById(ViewIds.choose_calendar_delete).performClick();
        // Deleting asks twice; each pass finds the dialog by its title id, accepts it and idles so
        // that the next dialog can appear.
        for (int confirmation = 0; confirmation < 2; confirmation++) {
            AlertDialog ask = StartupRun.dialogTitled(ResourceIds.I);
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            StartupRun.idle(0);
        }
        // The row is removed asynchronously, so the test polls until it is gone and fails if that
        // doesn't happen within the 10000 limit passed to Host.idleUntil.
        assertTrue(Host.idleUntil(() -> row(id) == null, 10000));
        StartupRun.idle(300);
        // With the default deleted, the stored id falls back to 0 and no top calendar is shown.
        assertEquals(0, PreferencesGen.getInstance(activity).getDefaultCalendarId());
        assertNull(topCalendar());
    }

    /** A screen that needs a calendar first offers the calendars, then opens with the chosen one. */
    @Test
    public void screenNeedingACalendarOpensWithTheChosenOne() {
        // Two local calendars, so the import screen must ask which one to use; only Home's id is
        // kept for the checks.
        calendar("Work", AndroidCalendar.ACCOUNT_TYPE_LOCAL);
        long home = calendar("Home", AndroidCalendar.ACCOUNT_TYPE_LOCAL);
        activity = StartupRun.started();
        ((NavigationView) activity.findViewById(ViewIds.navigationView)).getMenu()
                .performIdentifierAction(ViewIds.menuImport, 0);
        StartupRun.idle(300);
        // The picker's list mixes header rows with AndroidCalendar items, so positions are not
        // calendar indexes.
        AlertDialog picker = StartupRun.dialogTitled(ResourceIds.E);
        ListView list = picker.findViewById(ViewIds.K);
        // Local calendars are headed as local, not as a CalDAV account.
        String header = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.accountType)).getText().toString();
        // endsWith allows text before the local account label; the header text doubles as the
        // failure message.
        assertTrue(header, header.endsWith(activity.getString(R.string.local_account)));
        // Scans every position and clicks only the AndroidCalendar whose id is Home's, skipping
        // the header rows.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof AndroidCalendar && ((AndroidCalendar) item).getId() == home) {
                list.performItemClick(null, i, i);
            }
        }
        StartupRun.idle(300);
        // The choice opens the import screen with Home on top and also stores Home as the default.
        assertTrue(shown() instanceof app.fragments.FavoriteImportFragment);
        assertEquals(home, topCalendar().getId());
        assertEquals(home, PreferencesGen.getInstance(activity).getDefaultCalendarId());
    }

    /** A new calendar needs an e-mail owner and a display name; nothing is written without them. */
    @Test
    public void invalidNewCalendarIsNotSaved() {
        activity = StartupRun.started();
        View create = click(openChooser(), ViewIds.choose_calendar_create);
        // An owner that isn't an e-mail address and no display name; a name alone is not enough to
        // save.
        type(create, ViewIds.create_calendar_owner, "not a mail");
        type(create, ViewIds.create_calendar_name, "nameless");
        click(create, ViewIds.create_calendar_save);
        // Still on the create screen, with errors set on both fields, and the provider holds no
        // calendar at all.
        assertTrue(shown() instanceof CreateCalendarFragment);
        assertNotNull(((EditText) create.findViewById(ViewIds.create_calendar_owner)).getError());
        assertNotNull(((EditText) create.findViewById(ViewIds.create_calendar_display_name)).getError());
        try (Cursor c = activity.getContentResolver().query(Calendars.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    /** A calendar of a sync account (CalDAV) is changed only after the user confirms; it offers "ignore remote changes". */
    @Test
    public void remoteCalendarIsChangedOnlyAfterConfirmation() {
        // A calendar under a non-local account type, made the default so that the chooser's edit
        // button edits it.
        long id = calendar("Team", "tk.beldavio.icalimportexport");
        PreferencesGen.getInstance(RuntimeEnvironment.getApplication()).setDefaultCalendarId(id);
        activity = StartupRun.started();
        View edit = click(openChooser(), ViewIds.choose_calendar_edit);
        HelpCheckBox ignoreRemote = edit.findViewById(ViewIds.create_calendar_ignore_remote);
        // The ignore-remote option is offered for this account type, and the test checks it.
        assertEquals(View.VISIBLE, ignoreRemote.getVisibility());
        ignoreRemote.getCheckBox().performClick();
        type(edit, ViewIds.create_calendar_display_name, "Team (mine)");
        click(edit, ViewIds.create_calendar_save);

        // Saving shows a confirmation first; until it is accepted the row keeps its old display
        // name.
        AlertDialog confirm = StartupRun.dialogTitled(ResourceIds.edit_remote_calendar_title);
        assertEquals("Team", row(id).getAsString(Calendars.CALENDAR_DISPLAY_NAME));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartupRun.idle(300);
        assertEquals("Team (mine)", row(id).getAsString(Calendars.CALENDAR_DISPLAY_NAME));
        // With ignore-remote checked, CAL_SYNC4 holds "1".
        assertEquals("1", row(id).getAsString(Calendars.CAL_SYNC4));
        assertTrue(shown() instanceof ChooseCalendarFragment);
        // Once confirmed, the chooser is shown again and the confirmation dialog has closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
