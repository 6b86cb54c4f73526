/*
 * Drives the drawer's Transfer screen, which copies events between calendars. Four events go from
 * "Business" into an empty "Private", with the option ticked that brings attendees along. The test
 * then compares titles and counts the reminder and attendee rows of the destination.
 */
package tk.beldavio.ical.export;

import static org.junit.Assert.assertEquals;
import static tk.beldavio.ical.export.ExportFixture.*;

import android.database.Cursor;
import android.provider.CalendarContract;
import android.widget.CheckBox;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import app.resources.ViewIds;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.host.Host;
import tk.beldavio.icalimportexport.generic.R;

/** The drawer's Transfer copies the events of one calendar into another. */
@RunWith(RobolectricTestRunner.class)
public class TransferJobTest {

    /**
     * Counts rows of a child table whose event belongs to the calendar and is not marked deleted.
     */
    private static int count(android.net.Uri table, long calendarId) {
        try (Cursor cursor = Host.calendars.query(table, null,
                "event_id IN (SELECT _id FROM Events WHERE calendar_id = ? AND deleted = 0)",
                new String[] {Long.toString(calendarId)}, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void transferCopiesTheEventsWithRemindersAndAttendeesIntoTheSecondCalendar() {
        Host.setUp();
        long sourceId = addCalendar("Business");
        addEvents(sourceId);
        long destId = addCalendar("Private");
        StartActivity activity = start(sourceId);

        NavigationView drawer = activity.findViewById(ViewIds.navigationView);
        drawer.getMenu().performIdentifierAction(ViewIds.menuTransfer, 0);
        Host.runUntil(() -> activity.findViewById(ViewIds.transfer_button) != null, 5000);
        // Extra time for the calendar lists to fill in before the button is pressed.
        Host.runFor(500);
        // The attendees go along when the user ticks that import option.
        ((CheckBox) activity.findViewById(ViewIds.insert_include_notes).findViewById(R.id.help_check_box_check)).setChecked(true);
        // The calendars are listed by name: the first is the source, the second the destination.
        activity.findViewById(ViewIds.transfer_button).performClick();

        // The result dialog reports all four events processed.
        awaitDialog(allProcessed(activity, 4));
        assertEquals(Arrays.asList(PAST_MEETING, PAST_HOLIDAY, PAST_WEEKLY, NEXT_DENTIST), titles(destId));
        // The source keeps its events: copying does not move them.
        assertEquals(titles(destId), titles(sourceId));
        // Three reminders: two on the meeting, one on the weekly review.
        assertEquals(3, count(CalendarContract.Reminders.CONTENT_URI, destId));
        // Three attendees: two on the meeting, one on the dentist appointment.
        assertEquals(3, count(CalendarContract.Attendees.CONTENT_URI, destId));
    }
}
