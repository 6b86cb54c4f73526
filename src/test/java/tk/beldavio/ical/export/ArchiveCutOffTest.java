/*
 * Checks how EventFilter splits a calendar at an archive cut-off. One ical4j calendar is built
 * with events ending before the cut-off, on it, across it and after it, and with recurring events,
 * an override and an RDATE. The test then compares the events the filter returns with those left
 * in the calendar.
 */
package tk.beldavio.ical.export;

import static org.junit.Assert.assertEquals;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.DateList;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.RDate;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.RecurrenceId;
import net.fortuna.ical4j.model.property.Uid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import calendar.events.EventFilter;
import tk.beldavio.ical.processor.CountingProcessListener;

/**
 * The archive's cut-off: the events before the date stay in the exported calendar (and are then
 * deleted), an event that reaches the date or recurs after it is taken out and kept on the device,
 * together with every event of its UID.
 */
@RunWith(RobolectricTestRunner.class)
public class ArchiveCutOffTest {

    /**
     * Milliseconds in an hour and in a day.
     */
    private static final long HOUR = 3600_000L, DAY = 24 * HOUR;
    /**
     * Integer division and multiplication drop the remainder, so the cut-off falls on a whole
     * multiple of DAY.
     */
    private static final long CUT_OFF = 1_780_000_000_000L / DAY * DAY;

    private static VEvent event(String uid, long start, long end, String rrule) throws Exception {
        // The uid is also passed as the summary, which is why summaries() yields the uids that the
        // assertions compare.
        VEvent event = new VEvent(new DateTime(start), new DateTime(end), uid);
        event.getProperties().add(new Uid(uid));
        if (rrule != null) {
            event.getProperties().add(new RRule(new Recur(rrule)));
        }
        return event;
    }

    private static List<String> summaries(List<?> events) {
        List<String> summaries = new ArrayList<>();
        for (Object event : events) {
            summaries.add(((VEvent) event).getSummary().getValue());
        }
        return summaries;
    }

    @Test
    public void eventsBeforeTheCutOffStayAndThoseReachingOrRecurringPastItAreTakenOut() throws Exception {
        Calendar calendar = new Calendar();
        calendar.getComponents().add(event("old", CUT_OFF - 10 * DAY, CUT_OFF - 10 * DAY + HOUR, null));
        // The event ends exactly at the cut-off and still counts as before it.
        calendar.getComponents().add(event("ends-at-cut-off", CUT_OFF - HOUR, CUT_OFF, null));
        calendar.getComponents().add(event("spanning", CUT_OFF - HOUR, CUT_OFF + HOUR, null));
        calendar.getComponents().add(event("later", CUT_OFF + DAY, CUT_OFF + DAY + HOUR, null));
        // With COUNT=2 the occurrences fall 30 and 23 days before the cut-off, so the series ends
        // before it.
        calendar.getComponents().add(event("weekly-ended", CUT_OFF - 30 * DAY, CUT_OFF - 30 * DAY + HOUR, "FREQ=WEEKLY;COUNT=2"));
        calendar.getComponents().add(event("weekly-ongoing", CUT_OFF - 30 * DAY, CUT_OFF - 30 * DAY + HOUR, "FREQ=WEEKLY"));
        // An override that shares the ongoing series' UID; it lies 16 days before the cut-off yet
        // is expected to be taken out with its series.
        VEvent moved = event("weekly-ongoing", CUT_OFF - 16 * DAY, CUT_OFF - 16 * DAY + HOUR, null);
        moved.getProperties().add(new RecurrenceId(new DateTime(CUT_OFF - 16 * DAY)));
        calendar.getComponents().add(moved);
        // It starts before the cut-off, but its RDATE adds a date one day after it.
        VEvent alsoLater = event("also-later", CUT_OFF - 10 * DAY, CUT_OFF - 10 * DAY + HOUR, null);
        DateList alsoOn = new DateList();
        alsoOn.add(new DateTime(CUT_OFF + DAY));
        alsoLater.getProperties().add(new RDate(alsoOn));
        calendar.getComponents().add(alsoLater);

        // The returned list holds the events taken out, and the calendar keeps only the rest, as
        // the two assertions show.
        List<VEvent> takenOut = new EventFilter(CUT_OFF, EventFilter.UNSET).filterEvents(RuntimeEnvironment.getApplication(),
                calendar, new CountingProcessListener(), false, false);

        // Both weekly-ongoing entries are the series and its override, in the calendar's order.
        assertEquals(List.of("spanning", "later", "weekly-ongoing", "weekly-ongoing", "also-later"), summaries(takenOut));
        assertEquals(List.of("old", "ends-at-cut-off", "weekly-ended"), summaries(calendar.getComponents(Component.VEVENT)));
    }
}
