/*
 * Drives StartActivity's UI twice. The first run fills the internet favourite form with an SFTP
 * address and credentials and saves the entry under a name. The second run starts after the first
 * activity is destroyed; it picks the favourite from the menu, browses its folder and starts the
 * import. Whatever outlives the activity is checked through PreferencesGen: the saved adapters and
 * the last input adapter. openImport() is repeated for each start, because the about dialog must
 * be accepted, and possibly a calendar chosen, before the favourite input exists. findList is
 * package-visible and is also used by RemoteChooserTest to reach a dialog's ListView.
 */
package tk.beldavio.ical.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tk.beldavio.ical.remote.RemoteServers.*;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.resources.ViewIds;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.host.Host;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tools.dialog.FileEntry;
import tk.beldavio.ical.views.io.InternetFavoriteView;
import tk.beldavio.icalimportexport.generic.R;

/**
 * From the import screen: a favourite saved with its password is listed again after a restart
 * of the activity, and its folder, browsed with that password, leads to the same file, which the
 * import then reads.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteFavoriteTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.setUp();
        RemoteServers.start();
        new AndroidCalendar.Builder().name("work").displayName("Work").insert(app);
    }

    /** Starts the app as the launcher does, accepts the about dialog and opens the import screen. */
    private ActivityController<StartActivity> openImport() {
        // An explicit MAIN intent naming StartActivity, as a launcher start sends.
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName(app.getPackageName(), StartActivity.class.getName());
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class, intent).setup();
        StartActivity activity = controller.get();
        // Waits up to 10000 ms for the about dialog to show, then presses its positive button.
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The 500 ms idle lets the dismissal settle before the import action is clicked.
        Host.idleFor(500);
        activity.findViewById(ViewIds._actionFavImport).performClick();
        // Either a calendar picker dialog shows or the favourite input appears directly. The first
        // list entry is clicked only when the latest dialog is still showing.
        Host.idleUntil(() -> ShadowDialog.getLatestDialog().isShowing() || activity.findViewById(ViewIds.favorite_input) != null, 10000);
        Dialog calendars = ShadowDialog.getLatestDialog();
        if (calendars.isShowing()) {
            ListView list = findList(calendars.getWindow().getDecorView());
            list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        }
        // Asserting idleUntil's result makes a missing favourite input fail here, after the 10000
        // ms wait, rather than later with a null view.
        assertTrue(Host.idleUntil(() -> activity.findViewById(ViewIds.favorite_input) != null, 10000));
        return controller;
    }

    /**
     * A depth-first search that visits children in index order and returns the first ListView
     * found. It returns null when the tree holds none.
     */
    static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The id must name a TextView under parent, or the cast fails.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void favouriteWithPasswordIsListedAfterRestartAndOpensTheSameSource() throws Exception {
        // The events file is placed at /fav/events.ics in the SFTP root before anything is typed.
        RemoteServers.put(KIND_SFTP, "/fav/events.ics", "/remote/events.ics");
        ActivityController<StartActivity> first = openImport();
        InternetFavoriteView view = first.get().findViewById(ViewIds.favorite_input);
        // A pasted address picks the type and the protocol itself.
        ((EditText) view.findViewById(R.id.internet_url)).setText(url(KIND_SFTP, "/fav/events.ics"));
        ((CheckBox) view.findViewById(R.id.internet_use_credentials)).setChecked(true);
        ((EditText) view.findViewById(R.id.internet_username)).setText(USER);
        ((EditText) view.findViewById(R.id.internet_password)).setText(PASSWORD);
        // Saving opens a name dialog, whose text field is found by ViewIds.X.
        view.findViewById(R.id.internet_save).performClick();
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(ViewIds.X)).setText("Team server");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The save can finish after the click, so this waits up to 5000 ms for exactly one stored
        // adapter.
        assertTrue(Host.idleUntil(() -> PreferencesGen.getInstance(app).getInputAdapters().size() == 1, 5000));
        // The first activity goes through pause, stop and destroy, so the second start depends
        // only on stored state.
        first.pause().stop().destroy();

        StartActivity activity = openImport().get();
        InternetFavoriteView restarted = activity.findViewById(ViewIds.favorite_input);
        // The favourites list is opened from the options menu; the 300 ms idle lets its dialog
        // appear.
        shadowOf(activity).clickMenuItem(R.id.menu_favorites);
        Host.idleFor(300);
        ListView favourites = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Exactly one favourite is expected, and its row's name text must contain the name given
        // at saving.
        assertEquals(1, favourites.getCount());
        assertTrue(text(favourites.getChildAt(0), ViewIds.favorite_name_text).contains("Team server"));
        favourites.getChildAt(0).performClick();
        Host.idleFor(300);
        assertEquals("sftp://", ((Spinner) restarted.findViewById(R.id.internet_protocol)).getSelectedItem().toString());
        assertEquals(PASSWORD, text(restarted, R.id.internet_password));

        // Browse opens a file dialog on /fav/; its first entry must be events.ics, and clicking
        // that entry selects it.
        restarted.findViewById(R.id.internet_browse).performClick();
        ListView files = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(Host.idleUntil(() -> files.getCount() > 0, 10000));
        assertEquals("events.ics", ((FileEntry) files.getItemAtPosition(0)).getName());
        files.performItemClick(files.getChildAt(0), 0, files.getItemIdAtPosition(0));
        Host.idleFor(300);

        // The import has read the source once the insert_settings view appears. The last input
        // adapter must then hold the original SFTP URL, showing that browsing led back to the same
        // file.
        activity.findViewById(ViewIds.favorite_import_button).performClick();
        assertTrue("the import did not read the source",
                Host.idleUntil(() -> activity.findViewById(R.id.insert_settings) != null, 10000));
        assertEquals(url(KIND_SFTP, "/fav/events.ics"),
                PreferencesGen.getInstance(app).getLastInputAdapter().getResource().toString());
    }
}
