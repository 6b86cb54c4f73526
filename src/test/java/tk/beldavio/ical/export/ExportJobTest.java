/*
 * Drives the drawer's Export screen in a Robolectric activity. setUp fills a "Work" calendar with
 * the fixture's four events, starts the app with it as default and opens Export. Each test picks a
 * target type in the spinner and fills in where to write. It then presses the export button and
 * waits for the result dialog that reports all four events processed. Written files are parsed
 * back with ical4j to check alarms, attendees, time zone, recurrence and the all-day date. Other
 * tests cover the overwrite confirmation, the e-mail share and the refused export of deleted
 * events.
 */
package tk.beldavio.ical.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static tk.beldavio.ical.export.ExportFixture.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.material.navigation.NavigationView;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.component.VEvent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.resources.ResourceIds;
import app.resources.ViewIds;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.icalimportexport.generic.R;
import tk.beldavio.ical.host.Host;

/** The drawer's Export, to a document in local storage and to an e-mail. */
@RunWith(RobolectricTestRunner.class)
public class ExportJobTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private long calendarId;
    private StartActivity activity;

    @Before
    public void setUp() {
        // Host.setUp must come first: it clears the app's singletons and registers the calendar
        // provider that addCalendar writes to.
        Host.setUp();
        calendarId = addCalendar("Work");
        addEvents(calendarId);
        activity = start(calendarId);
        NavigationView drawer = activity.findViewById(ViewIds.navigationView);
        // Acts as a tap on the drawer's Export item.
        drawer.getMenu().performIdentifierAction(ViewIds.menuExport, 0);
        // The screen is ready once the view that export() clicks exists; this waits up to 5 s.
        Host.runUntil(() -> activity.findViewById(ViewIds._favEople) != null, 5000);
    }

    /**
     * Selects the spinner entry that is the given enum constant; identity comparison works because
     * each constant exists once. If no entry matches, the selection stays as it was.
     */
    private void chooseType(CredentialInputAdapter.TYPE type) {
        Spinner types = activity.findViewById(R.id.internet_type);
        for (int i = 0; i < types.getCount(); i++) {
            if (types.getItemAtPosition(i) == type) {
                types.setSelection(i);
            }
        }
        // Lets the main looper deliver the selection so the screen can switch to that type's
        // fields.
        Host.runFor(300);
    }

    /** The user picks "Document", then a new document in the system's file picker. */
    private void chooseDocument(File file) {
        chooseType(CredentialInputAdapter.TYPE.DOCUMENT);
        activity.findViewById(R.id.internet_browse).performClick();
        // Takes the intent the browse button started and checks that it asks to create a new
        // document, not to open one.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        // Answers the picker as the user would, with a Uri whose reads and writes Host maps onto
        // the given file.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Host.localDocument(file)));
        Host.runFor(300);
    }

    private void export() {
        activity.findViewById(ViewIds._favEople).performClick();
    }

    /**
     * The builder reads the whole stream; getComponents gives an untyped list, hence the cast.
     */
    private static List<VEvent> parse(InputStream in) throws Exception {
        Calendar calendar = new CalendarBuilder().build(in);
        List<VEvent> events = new ArrayList<>();
        for (Object component : calendar.getComponents(Component.VEVENT)) {
            events.add((VEvent) component);
        }
        return events;
    }

    /**
     * Finds the event by SUMMARY; a missing one fails with its name so the assertion shows which.
     */
    private static VEvent event(List<VEvent> events, String summary) {
        for (VEvent event : events) {
            if (summary.equals(event.getSummary().getValue())) {
                return event;
            }
        }
        throw new AssertionError("No event " + summary);
    }

    @Test
    public void drawerExportWritesTheCalendarToALocalDocumentThatParsesBack() throws Exception {
        File file = new File(storage.getRoot(), "work.ics");
        chooseDocument(file);
        export();

        // The neutral button closes the result dialog once its text reports all four of four
        // processed.
        clickWhenShown(allProcessed(activity, 4), DialogInterface.BUTTON_NEUTRAL);

        List<VEvent> events = parse(Files.newInputStream(file.toPath()));
        // Past and upcoming events alike are exported: four in, four out.
        assertEquals(4, events.size());
        VEvent meeting = event(events, PAST_MEETING);
        assertEquals(2, meeting.getAlarms().size());
        // The first alarm is the 10-minute reminder, as a trigger ten minutes before the start.
        assertEquals("-PT10M", meeting.getAlarms().get(0).getTrigger().getValue());
        assertEquals(2, meeting.getProperties(Property.ATTENDEE).size());
        // The first ATTENDEE is the organizer, written as a mailto address.
        assertEquals("mailto:anna@example.org", meeting.getProperties(Property.ATTENDEE).get(0).getValue());
        assertEquals("Europe/Berlin", meeting.getStartDate().getTimeZone().getID());
        // The fixture stored the start cut to whole seconds, so the same truncation is expected
        // back.
        assertEquals((NOW - 30 * DAY) / 1000 * 1000, meeting.getStartDate().getDate().getTime());
        VEvent weekly = event(events, PAST_WEEKLY);
        // The recurrence rule comes back exactly as stored.
        assertEquals("FREQ=WEEKLY;COUNT=4", weekly.getProperty(Property.RRULE).getValue());
        assertEquals(1, weekly.getAlarms().size());
        VEvent holiday = event(events, PAST_HOLIDAY);
        // An all-day event starts on a DATE, not a DATE-TIME.
        assertFalse(holiday.getStartDate().getDate() instanceof net.fortuna.ical4j.model.DateTime);
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyyMMdd");
        day.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        // The fixture floors NOW - 20 days to UTC midnight, so formatting that instant in UTC
        // gives the same yyyyMMdd day the export must write.
        assertEquals(day.format(new java.util.Date(NOW - 20 * DAY)), holiday.getStartDate().getValue());
        // No reminders were stored for the dentist appointment, so it carries no alarm.
        assertEquals(0, event(events, NEXT_DENTIST).getAlarms().size());
    }

    @Test
    public void exportOverAnExistingDocumentAsksBeforeItOverwrites() throws Exception {
        File file = new File(storage.getRoot(), "work.ics");
        // A valid but empty calendar, so any change to the file shows.
        Files.write(file.toPath(), "BEGIN:VCALENDAR\r\nEND:VCALENDAR\r\n".getBytes(StandardCharsets.US_ASCII));
        chooseDocument(file);
        export();

        // Declined, the file stays as it was and no export starts.
        Host.click(awaitDialog(activity.getString(ResourceIds.n0)), DialogInterface.BUTTON_NEGATIVE);
        // Gives a wrongly started export time to write or to show its result before the checks.
        Host.runFor(500);
        assertEquals("BEGIN:VCALENDAR\r\nEND:VCALENDAR\r\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII));
        assertEquals(null, Host.shownDialog(allProcessed(activity, 4)));

        // Second try, this time confirmed: the file is replaced by the four exported events.
        export();
        clickWhenShown(activity.getString(ResourceIds.n0), DialogInterface.BUTTON_POSITIVE);
        awaitDialog(allProcessed(activity, 4));
        assertEquals(4, parse(Files.newInputStream(file.toPath())).size());
    }

    @Test
    public void emailTargetSendsTheFileThroughItsContentUri() throws Exception {
        // The e-mail target takes a file name and an address instead of a picked document.
        chooseType(CredentialInputAdapter.TYPE.EMAIL);
        ((EditText) activity.findViewById(R.id.internet_filename)).setText("work.ics");
        ((EditText) activity.findViewById(R.id.internet_email_user)).setText("me@example.org");
        export();

        clickWhenShown(allProcessed(activity, 4), DialogInterface.BUTTON_NEUTRAL);
        // Unlicensed, the first accepted export shows the premium prompt; the mail waits for its answer.
        android.app.Dialog prompt = awaitDialog(activity.getString(ResourceIds.v2));
        // Peeking does not take the intent off the queue, so the send can still be fetched after
        // the answer.
        assertEquals(null, shadowOf(activity).peekNextStartedActivity());
        Host.click(prompt, DialogInterface.BUTTON_NEGATIVE);

        // The send may arrive wrapped in a chooser; the wrapped intent is unpacked before the
        // checks.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertNotNull(send);
        if (Intent.ACTION_CHOOSER.equals(send.getAction())) {
            send = send.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri attachment = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", attachment.getScheme());
        // The attachment is served by the app's own FileProvider authority, package name plus
        // ".fileprovider".
        assertEquals(activity.getPackageName() + ".fileprovider", attachment.getAuthority());
        // Reading through the resolver proves the shared Uri gives the full export.
        try (InputStream in = activity.getContentResolver().openInputStream(attachment)) {
            assertEquals(4, parse(in).size());
        }
    }

    @Test
    public void exportOfDeletedEventsIsRefusedWithoutLicence() throws Exception {
        File file = new File(storage.getRoot(), "deleted.ics");
        chooseDocument(file);
        // The check box inside the primary export option of the settings layout, the one this test
        // ticks to ask for deleted events.
        CheckBox deleted = activity.findViewById(ViewIds._settingsLayout).findViewById(R.id.export_primary_option)
                .findViewById(R.id.help_check_box_check);
        deleted.setChecked(true);
        export();

        // The licence stand-in refuses (or, unreachable, leaves the licence unchecked).
        awaitDialog(activity.getString(ResourceIds.license_unlicensed_message), activity.getString(ResourceIds.license_error_message));
        // The refusal stops the export before anything is written.
        assertFalse(file.exists());
    }
}
