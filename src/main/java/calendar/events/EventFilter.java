/*
 * Divides a calendar's VEVENT components into those that touch the window [start, end] and those
 * that do not. An event counts as touching when its own span overlaps the window, its recurrence
 * rule yields a next date inside the window, or one of its extra dates or periods lies inside it.
 * One of the two groups is chosen for deletion, widened to every event sharing a UID with a chosen
 * event, reported as skipped if requested, and removed from the calendar. Progress is reported per
 * event, and cancellation returns an empty list with the calendar left untouched.
 */
package calendar.events;

import android.content.Context;

import com.google.common.collect.LinkedListMultimap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import util.KeyboardUtils;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateRange;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Period;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.DateProperty;
import net.fortuna.ical4j.model.property.RDate;
import net.fortuna.ical4j.model.property.RRule;

import app.resources.ResourceIds;

import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.ProcessListener;

public class EventFilter {

    private static final Logger LOGGER = LoggerFactory.getLogger(
            "tk.beldavio.ical.processor.general.EventFilter");

    /**
     * Sentinel for an open bound. An unset start becomes epoch 0 and an unset end becomes
     * Long.MAX_VALUE, so filtering with both unset matches every dated event.
     */
    public static long UNSET = Long.MIN_VALUE;

    private long start;
    private long end;

    public EventFilter(long start, long end) {
        this.start = start;
        this.end = end;
    }

    /**
     * @return The events for deletion: those inside the filter range (or outside it when
     * keepCorrectlyApplied is set), together with every event sharing a UID with one of them.
     * These events are also removed from the calendar's components.
     */
    @SuppressWarnings("unchecked")
    public List<VEvent> filterEvents(Context context, Calendar calendar,
                                     CountingProcessListener countingProcessListener,
                                     boolean keepCorrectlyApplied, boolean reportSkipped) {
        ComponentList listComponents = calendar.getComponents("VEVENT");
        if (listComponents == null || listComponents.isEmpty()) {
            return new ArrayList<>();
        }

        DateTime startDate;
        DateTime endDate;
        startDate =  new DateTime(true);
        if (start != UNSET) {
            startDate.setTime(start);
        } else {
            startDate.setTime(0);
        }

        endDate =  new DateTime(true);
        if (end != UNSET) {
            endDate.setTime(end);
        } else {
            endDate.setTime(Long.MAX_VALUE);
        }

        DateRange filter = new Period(startDate, endDate);

        LOGGER.info("Applying filter: {}, keep correctly applied events: {}", new Object[]{filter, keepCorrectlyApplied});
        LOGGER.debug("VEvent size: {}", listComponents.size());

        LinkedListMultimap<String, VEvent> uidMap = LinkedListMultimap.create();
        List<VEvent> eventsForDeletion = new LinkedList<>();

        int listSize = listComponents.size();
        int counter = 1;
        for (Object component : listComponents) {
            if (!(component instanceof VEvent)) {
                continue;
            }

            VEvent event = (VEvent) component;

            try {
                // Every event is recorded by UID before any check, including events later skipped
                // for lacking a start date. Those events can therefore still be pulled in through
                // a sibling. An event whose UID is null throws here, which routes it to the outer
                // catch.
                uidMap.put(event.getUid().toString(), event);
                DateProperty dtStart = event.getStartDate();
                if (dtStart == null) {
                    // Undated events are neither selected nor counted in the progress counter.
                    continue;
                }

                DateProperty dtEnd = event.getEndDate(true);
                DateRange range = new DateRange(dtStart.getDate(), dtEnd.getDate());
                boolean changeToFilterDate = false;
                if (!filter.intersects(range)) {
                    RRule rrule = (RRule) event.getProperty(Property.RRULE);
                    RDate rdate = (RDate) event.getProperty(Property.RDATE);

                    try {
                        if (rrule != null) {
                            Date rRuleStart = new Date(startDate);
                            // Asks ical4j for the first occurrence after the window start, seeded
                            // from the event's own start. The event counts as inside only if that
                            // occurrence also falls before the window end.
                            Date nextDate = rrule.getRecur().getNextDate(dtStart.getDate(), rRuleStart);

                            if (nextDate != null) {
                                if (filter.includes(nextDate)) {
                                    changeToFilterDate = true;
                                }
                            }
                        }

                        if (rdate != null && !changeToFilterDate) {
                            for (Object period : rdate.getPeriods()) {
                                if (filter.intersects((Period) period)) {
                                    changeToFilterDate = true;
                                    break;
                                }
                            }
                            if (!changeToFilterDate && rdate.getDates() != null) {
                                for (Object date : rdate.getDates()) {
                                    if (filter.includes((Date) date)) {
                                        changeToFilterDate = true;
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A failed recurrence evaluation leaves the event classified as outside
                        // the window rather than aborting the loop.
                        LOGGER.warn("Failure in rdate/rrule evaluation", e);
                    }
                } else {
                    changeToFilterDate = true;
                }

                // The check runs before anything is removed, so a cancelled run returns an empty
                // list and leaves the calendar's components unchanged.
                if (countingProcessListener.shouldCancel()) {
                    return new ArrayList<>();
                }

                countingProcessListener.onFinish(
                        context.getString(ResourceIds.eventFilterProgress, counter, listSize),
                        false, false);
                counter++;

                // select events inside the filter, or outside it when keeping correctly applied ones
                if (keepCorrectlyApplied) {
                    if (!changeToFilterDate) {
                        eventsForDeletion.add(event);
                    }
                } else {
                    if (changeToFilterDate) {
                        eventsForDeletion.add(event);
                    }
                }
            } catch (Exception e) {
                // An event that fails evaluation is treated as inside the window: it is deleted
                // only in the mode that deletes inside events.
                LOGGER.warn("Event filter failed…", e);
                countingProcessListener.onFinish(
                        context.getString(ResourceIds.eventFilterProgress, counter, listSize),
                        false, false);
                counter++;
                if (!keepCorrectlyApplied) {
                    eventsForDeletion.add(event);
                }
            }
        }

        LOGGER.debug("VEvents for deletion calculated: {}", eventsForDeletion.size());
        List<VEvent> events = new ArrayList<>();

        // include all events sharing the UID (parent and children)
        for (VEvent event : eventsForDeletion) {
            // if it is already in the list
            if (KeyboardUtils.containsItem(events, event)) {
                continue;
            }

            // Events without a UID cannot be grouped and are taken alone.
            if (event.getUid() == null) {
                events.add(event);
                continue;
            }
            // A group of one is added directly. For larger groups, the loop adds the chosen event
            // and all its siblings in uidMap order, skipping any already collected.
            List<VEvent> vEvents = uidMap.get(event.getUid().toString());
            if (vEvents.size() == 1) {
                events.add(event);
            }

            for (VEvent vEvent : vEvents) {
                if (!KeyboardUtils.containsItem(events, vEvent)) {
                    events.add(vEvent);
                }
            }
        }

        LOGGER.debug("VEvents after checking for parent/child: {}", events.size());

        // The components are fetched again because removal must act on the calendar's full
        // component list, not on the VEVENT-only list read at the start.
        ComponentList components = calendar.getComponents();

        for (VEvent event : events) {
            if (reportSkipped) {
                countingProcessListener.onEventResult(ProcessListener.OPERATION.INSERT, ProcessListener.STATE.SKIPPED, 0, event, null, 1, null);
            }

            KeyboardUtils.removeItem(event, components);
        }

        return events;
    }
}
