/*
 * Repairs recurrence links in a parsed calendar. For child events whose master event starts on a
 * date-only value, it turns a floating date-time recurrence id (no UTC flag, no time zone) into a
 * UTC date-time. fixIt only guards the input; the work happens in two passes over the VEVENT
 * components: the first indexes eligible masters by uid, and the second rewrites matching children
 * in place.
 */
package tk.beldavio.ical.model;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.DateProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import app.support.VEventTools;

/**
 * Performs fixes on calendars.
 */
public class CalendarFixer
{
    private final static Logger LOGGER = LoggerFactory.getLogger(CalendarFixer.class.getCanonicalName());

    public static void fixIt(Calendar calendar)
    {
        if (calendar == null)
        {
            return;
        }

        ComponentList components = calendar.getComponents(Component.VEVENT);

        // With fewer than two events there cannot be both a master and a child, so nothing is
        // done.
        if (components == null
                || components.size() <= 1)
        {
            return;
        }

        fixRecurrenceChildIds(components);
    }


    /**
     * Converts floating recurrence ids of child events to UTC, if a master
     * event with the same uid and a matching start date exists.
     */
    private static void fixRecurrenceChildIds(ComponentList components)
    {
        // Keyed by uid; only membership is used later, so when a uid appears twice the later
        // master simply replaces the earlier one.
        Map<String, VEvent> processed = new HashMap<String, VEvent>();

        for (Object o : components) {
            VEvent event = (VEvent) o;
            if (event.getRecurrenceId() != null) {
                continue;
            }

            final DateProperty starts = event.getStartDate();

            // Masters with a date-time start are skipped, so their children keep floating
            // recurrence ids.
            if (!VEventTools.isDateOnly(starts))
            {
                continue;
            }

            String key = VEventTools.getEventUid(event);
            if (key == null)
            {
                continue;
            }

            processed.put(key, event);
        }


        // Without eligible masters the second pass would change nothing, so it is skipped.
        if (processed.size() == 0)
        {
            return;
        }


        for (Object o : components)
        {
            VEvent event = (VEvent) o;
            if (event.getRecurrenceId() == null)
            {
                continue;
            }
            final String uid = VEventTools.getEventUid(event);

            if (uid == null
                    || !processed.containsKey(uid))
            {
                continue;
            }

            final DateProperty recurringId = event.getRecurrenceId();
            final Date date = recurringId.getDate();
            // Date-only recurrence ids are not DateTime instances and are left unchanged.
            if (date instanceof DateTime) {
                DateTime dateTime = (DateTime) date;
                if (!dateTime.isUtc() && dateTime.getTimeZone() == null)
                {
                    // The replacement is created as a UTC date-time and only assigned once parsing
                    // succeeds, so a parse failure leaves the original id untouched.
                    DateTime newDate = new DateTime(true);

                    try
                    {
                        final DateFormat dateFormat = VEventTools.getDateFormat();

                        // The floating value is re-read through VEventTools' date format, so the
                        // resulting UTC instant depends on the time zone of that format.
                        String dateTimeAsString = dateTime.toString();
                        java.util.Date utcDate = dateFormat.parse(dateTimeAsString);

                        newDate.setTime(utcDate.getTime());
                        recurringId.setDate(newDate);

                        LOGGER.debug("DATETIME: {}", newDate);
                    }
                    catch (ParseException e)
                    {
                        LOGGER.warn("Recurrence id could not be fixed: {}", e.getMessage());
                    }
                }
            }
        }
    }
}
