/*
 * Checks that the purge screen empties only the chosen calendar. "Work" holds the four fixture
 * events and "Home" one more. The test opens PurgeFragment directly and confirms the dialog that
 * names "Work". It then expects a report of four deletions.
 */
package tk.beldavio.ical.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tk.beldavio.ical.export.ExportFixture.*;

import android.content.DialogInterface;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.ui.fragment.PurgeFragment;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.host.Host;

/** The purge screen empties the calendar. */
@RunWith(RobolectricTestRunner.class)
public class PurgeJobTest {

    @Test
    public void purgeScreenEmptiesTheCalendarAfterTheConfirmation() {
        Host.setUp();
        long calendarId = addCalendar("Work");
        addEvents(calendarId);
        long otherId = addCalendar("Home");
        addEvent(otherId, "Birthday", NOW, NOW + 3600_000L, null, false);
        StartActivity activity = start(calendarId);

        // Behind the Tools screen's licence gate: what its purge button starts.
        activity.startFragmentNow(PurgeFragment.class, new Bundle(), 0, true);
        // The fragment is added asynchronously; the confirm button appears once it is laid out.
        Host.runUntil(() -> activity.findViewById(ViewIds.purgeConfirmButton) != null, 5000);
        activity.findViewById(ViewIds.purgeConfirmButton).performClick();

        clickWhenShown(activity.getString(ResourceIds.purgeDialogMessage, "Work"), DialogInterface.BUTTON_POSITIVE);
        // awaitDialog matches anywhere in the dialog's views; messageOf then checks the count sits
        // in the message itself.
        assertTrue(Host.messageOf(awaitDialog(activity.getString(ResourceIds.purge_deleted_count, 4)))
                .contains(activity.getString(ResourceIds.purge_deleted_count, 4)));
        assertEquals(0, titles(calendarId).size());
        // The other calendar's single event is untouched.
        assertEquals(1, titles(otherId).size());
    }
}
