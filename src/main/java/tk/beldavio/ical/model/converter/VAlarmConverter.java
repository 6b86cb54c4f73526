/*
 * Converts an ical4j VAlarm into reminder ContentValues for a stored event, and decides whether a
 * converted reminder duplicates one already stored. convert builds the row from the event id, a
 * method chosen by addMethod and a minute offset from addMinutes. addMinutes needs the event's own
 * ContentValues for its all-day flag and start time. needsUpdate then compares the result against
 * existing reminders by method and minutes only.
 */
package tk.beldavio.ical.model.converter;

import android.content.ContentValues;
import android.text.format.DateUtils;
import android.util.Pair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.property.Action;

import tk.beldavio.ical.exceptions.missingproperty.TriggerDurationMissing;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.Event;
import tk.beldavio.ical.model.models.Reminder;

import app.support.VEventTools;

public class VAlarmConverter extends AbstractVConverter {

    private static final Logger LOGGER = LoggerFactory.getLogger("tk.beldavio.ical.model.VAlarmConverter");

    private void addMethod(VAlarm valarm, AndroidCalendar calendar, ContentValues values) {
        if (isEmailAction(valarm, calendar)) {
            values.put(Reminder.METHOD, Reminder.METHOD_EMAIL);
        } else {
            values.put(Reminder.METHOD, Reminder.METHOD_ALERT);
        }

    }

    private void addMinutes(ContentValues values, VAlarm valarm, ContentValues eventValues) throws TriggerDurationMissing {
        boolean isAllDay = false;

        // ALL_DAY counts as true only when it holds exactly 1; a missing key means a timed event.
        if (eventValues.containsKey(tk.beldavio.ical.model.models.Event.ALL_DAY)) {
            isAllDay = 1 == eventValues.getAsInteger(
                    tk.beldavio.ical.model.models.Event.ALL_DAY);
        }

        // Throws TriggerDurationMissing when there is no trigger, or when it has neither a
        // duration nor an absolute time; by then convert has already added the event id and
        // method, but nothing is returned.
        if (valarm.getTrigger() == null ||
                (valarm.getTrigger().getDateTime() == null && valarm.getTrigger().getDuration() == null)) {
            throw new TriggerDurationMissing();
        }

        long minutes;

        // A relative duration wins over an absolute time when both are present.
        if (valarm.getTrigger().getDuration() != null) {
            minutes = VEventTools.durationToMinutes(valarm.getTrigger().getDuration());
        } else {
            // For an absolute trigger the offset is the whole-minute difference between the
            // trigger time and the event's DTSTART, which eventValues must contain; integer
            // division drops any leftover seconds.
            long eventStart = VEventTools.getTimeMillis(valarm.getTrigger().getDateTime());
            long alarmStart = eventValues.getAsLong(Event.DTSTART);
            minutes = ((alarmStart - eventStart) / DateUtils.MINUTE_IN_MILLIS);
        }

        long reminderMinutes = 0;

        // Timed events store the magnitude, so an offset of 15 or -15 both give 15; all-day events
        // negate instead, so -15 becomes 15 and 15 becomes -15.
        if (!isAllDay) {
            reminderMinutes = Math.abs(minutes);
        } else {
            reminderMinutes = -1 * minutes;
        }

        values.put(Reminder.MINUTES, reminderMinutes);
    }

    /**
     * Email is chosen only when the calendar supports email reminders; otherwise every alarm
     * becomes an alert.
     */
    private boolean isEmailAction(VAlarm valarm, AndroidCalendar calendar) {
        if (!calendar.supportsReminderEmail()) {
            return false;
        }

        Action action = valarm.getAction();
        if (action == null) {
            return false;
        }

        // Besides the EMAIL constant, any action whose value contains "email" in any letter case,
        // such as "X-EMAIL", counts as email.
        if (action == Action.EMAIL) {
            return true;
        }

        String value = action.getValue() != null ? action.getValue() : null;
        if (value == null) {
            return false;
        }

        return value.toLowerCase().contains("email");
    }

    public ContentValues convert(VAlarm valarm, ContentValues eventValues, long eventId, AndroidCalendar calendar) throws TriggerDurationMissing {
        ContentValues values = new ContentValues();

        addEventId(values, eventId);
        addMethod(valarm, calendar, values);
        addMinutes(values, valarm, eventValues);

        return values;
    }

    private void addEventId(ContentValues values, long eventId) {
        values.put(Reminder.EVENT_ID, eventId);
    }

    @Override
    public Pair<Long, ContentValues> needsUpdate(List<ContentValues> existingReminders, ContentValues newReminder) {
        // With nothing stored, the reminder is always inserted.
        if (existingReminders.size() == 0) {
            return new Pair<>(INSERT, newReminder);
        }

        // The first stored reminder with the same method and minutes is returned for skipping; the
        // event id is not compared.
        for (ContentValues existingReminder : existingReminders) {
            if (contentValuesEquals(existingReminder, newReminder, Reminder.METHOD) &&
                    contentValuesEquals(existingReminder, newReminder, Reminder.MINUTES)) {
                return new Pair<>(SKIP, existingReminder);
            }
        }

        return new Pair<>(INSERT, newReminder);
    }

}
