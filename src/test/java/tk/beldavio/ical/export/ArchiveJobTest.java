/*
 * Runs the archive screen of StartActivity in Robolectric against ExportFixture's Work calendar
 * with four events. One test checks that a refused licence keeps the Tools buttons disabled. The
 * other tests open the archive screen directly and pick a document in a temporary folder. They
 * check the written file, the two confirmations before deleting, the saved state, and the report
 * when no events are older than the chosen date.
 */
package tk.beldavio.ical.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tk.beldavio.ical.export.ExportFixture.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.material.navigation.NavigationView;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.component.VEvent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.resources.ResourceIds;
import app.resources.ViewIds;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.icalimportexport.generic.R;
import tk.beldavio.ical.host.Host;

/** Archiving the events before a date, and the licence gate of the Tools screen before it. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveJobTest {

    /**
     * Holds the archive files and is cleared after each test.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private long calendarId;
    private StartActivity activity;

    @Before
    public void setUp() {
        // The host comes first; the calendar, its events and the started activity all depend on
        // it.
        Host.setUp();
        calendarId = addCalendar("Work");
        addEvents(calendarId);
        activity = start(calendarId);
    }

    /**
     * Builds the plain text of one result line, header plus saved label plus the formatted count,
     * converted from HTML as the dialog shows it.
     */
    private String savedLine(int header, int count) {
        return app.support.HtmlUtils.fromHtml(activity.getString(header) + activity.getString(ResourceIds.savedLabel)
                + activity.getString(ResourceIds.successCountFormat, count)).toString();
    }

    @Test
    public void toolsKeepArchiveAndPurgeDisabledWhenTheLicenceIsRefused() {
        NavigationView drawer = activity.findViewById(ViewIds.navigationView);
        // Opens the Tools screen from the drawer, which triggers its licence check.
        drawer.getMenu().performIdentifierAction(ViewIds.menuTools, 0);

        // Either licence message counts, as long as one of them appears.
        awaitDialog(activity.getString(ResourceIds.license_unlicensed_message), activity.getString(ResourceIds.license_error_message));
        assertFalse(activity.findViewById(ViewIds.backupButton).isEnabled());
        assertFalse(activity.findViewById(ViewIds.purgeButton).isEnabled());
    }

    private void openArchiveScreen() {
        // Behind the Tools screen's licence gate: what its archive button starts.
        activity.startFragmentNow(ui.export.ExportFragment.class, new Bundle(), 0, true);
        // Waits up to 5000 ms for the archive button, which shows that the fragment is laid out.
        Host.runUntil(() -> activity.findViewById(ViewIds.archiveButton) != null, 5000);
    }

    private void chooseDocument(File file) {
        View favorites = activity.findViewById(ViewIds.archiveFavorites);
        Spinner types = favorites.findViewById(R.id.internet_type);
        // Selects the entry that is the DOCUMENT type itself; if none matches, the selection stays
        // as it was.
        for (int i = 0; i < types.getCount(); i++) {
            if (types.getItemAtPosition(i) == CredentialInputAdapter.TYPE.DOCUMENT) {
                types.setSelection(i);
            }
        }
        Host.runFor(300);
        favorites.findViewById(R.id.internet_browse).performClick();
        // Takes the picker intent that the browse button started and answers it with a Uri for the
        // file, as a document picker would.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Host.localDocument(file)));
        Host.runFor(300);
    }

    @Test
    public void archiveWritesTheOlderEventsAndAfterBothConfirmationsDeletesExactlyThose() throws Exception {
        openArchiveScreen();
        File file = new File(storage.getRoot(), "archive.ics");
        chooseDocument(file);

        // The date picker starts at yesterday: the meeting and the holiday lie before it, the
        // weekly review recurs after it and the dentist is still to come.
        activity.findViewById(ViewIds.archiveButton).performClick();

        // Formatting the resource with a line break and keeping what comes before it gives the
        // result's lead text, which is the same whatever the counts are.
        android.app.Dialog result = awaitDialog(activity.getString(ResourceIds.archive_result, "\n").split("\n")[0]);
        // The result counts what was archived: the two older events, their reminders and attendees.
        assertTrue(Host.messageOf(result).contains(savedLine(ResourceIds.eventsHeader, 2)));
        // Both reminders belong to the past meeting (10 and 60 minutes); the holiday has none.
        assertTrue(Host.messageOf(result).contains(savedLine(ResourceIds.remindersHeader, 2)));
        // Both attendees are also the meeting's; the dentist's organizer belongs to a future
        // event.
        assertTrue(Host.messageOf(result).contains(savedLine(ResourceIds.attendeesHeader, 2)));
        Host.click(result, DialogInterface.BUTTON_NEUTRAL);
        List<String> archived = new ArrayList<>();
        // The written file is parsed back so its events can be checked by summary.
        for (Object event : new CalendarBuilder().build(Files.newInputStream(file.toPath())).getComponents(Component.VEVENT)) {
            archived.add(((VEvent) event).getSummary().getValue());
        }
        // Only the two past events are written, meeting first; the weekly review recurs past the
        // date and stays out.
        assertEquals(Arrays.asList(PAST_MEETING, PAST_HOLIDAY), archived);
        // Writing the file deletes nothing.
        assertEquals(4, titles(calendarId).size());

        clickWhenShown(activity.getString(ResourceIds.archiveConfirmMessage), DialogInterface.BUTTON_POSITIVE);
        // One confirmation is not enough; all four events are still there.
        assertEquals(4, titles(calendarId).size());
        clickWhenShown(activity.getString(ResourceIds.archiveConfirmMessage), DialogInterface.BUTTON_POSITIVE);

        // The deletion runs in the background, so this waits up to 20000 ms for two events to
        // remain.
        Host.runUntil(() -> titles(calendarId).size() == 2, 20_000);
        // The kept events are listed in start order, as titles() returns them.
        assertEquals(Arrays.asList(PAST_WEEKLY, NEXT_DENTIST), titles(calendarId));
    }

    /** Leaving the screen with credentials still being typed keeps them unmarked: its saved state builds silently. */
    @Test
    public void savedStateMarksNoMissingCredentials() {
        // Sets a URL and asks for credentials but leaves the user name empty.
        openArchiveScreen();
        View favorites = activity.findViewById(ViewIds.archiveFavorites);
        ((EditText) favorites.findViewById(R.id.internet_url)).setText("ftp://archive.test/calendars/");
        ((CheckBox) favorites.findViewById(R.id.internet_use_credentials)).setChecked(true);
        Host.runFor(300);
        // Saving the state must not flag the empty user name with an error.
        activity.getSupportFragmentManager().findFragmentById(ViewIds.fragmentContainer).onSaveInstanceState(new Bundle());
        assertNull(((EditText) favorites.findViewById(R.id.internet_username)).getError());
    }

    @Test
    public void archiveBeforeADateWithNoOlderEventsReportsThatAndWritesNothing() {
        openArchiveScreen();
        File file = new File(storage.getRoot(), "archive.ics");
        chooseDocument(file);
        ((DatePicker) activity.findViewById(ViewIds.archiveDatePicker)).updateDate(2000, 0, 1);
        activity.findViewById(ViewIds.archiveButton).performClick();

        awaitDialog(activity.getString(ResourceIds.error_no_events_to_archive));
        // No file is created when there is nothing to archive.
        assertFalse(file.exists());
        assertEquals(4, titles(calendarId).size());
    }
}
