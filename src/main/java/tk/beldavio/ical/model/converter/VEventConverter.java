/*
 * Turns one ical4j VEvent into a ContentValues row of Android calendar event columns for the
 * calendar given to the constructor. convert resets the shared values map and currentEvent,
 * decides once whether the event keeps an end date or a duration, then runs a fixed sequence of
 * add steps. Each step reads currentEvent and puts zero or one column into values. Order matters:
 * the start and end dates are time-zone normalized and checked for presence before later steps
 * dereference them or read their zones. Every convert call overwrites the per-event fields, so an
 * instance converts one event at a time.
 */
package tk.beldavio.ical.model.converter;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Patterns;

import app.timezone.TimeZoneResolver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.AbstractCollection;
import java.util.TimeZone;

import net.fortuna.ical4j.model.Content;
import net.fortuna.ical4j.model.PeriodList;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.Encoding;
import net.fortuna.ical4j.model.property.Clazz;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.Duration;
import net.fortuna.ical4j.model.property.ExDate;
import net.fortuna.ical4j.model.property.ExRule;
import net.fortuna.ical4j.model.property.Organizer;
import net.fortuna.ical4j.model.property.RDate;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.RecurrenceId;
import net.fortuna.ical4j.model.property.Status;
import net.fortuna.ical4j.model.property.Transp;
import net.fortuna.ical4j.util.DecoderFactory;

import tk.beldavio.ical.exceptions.missingproperty.DtEndMissing;
import tk.beldavio.ical.exceptions.missingproperty.DtStartMissing;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.Event;
import tk.beldavio.ical.processor.InsertProcessor;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.tools.timezone.TimeZoneNotFoundException;

import app.support.VEventTools;

public class VEventConverter {
    private static final boolean NULLIFY = false;
    private static final Logger LOGGER = LoggerFactory.getLogger("tk.beldavio.ical.model.converter.VEventConverter");

    /**
     * Import options that steps consult for overrides, such as forced local time zone,
     * availability and the PT0S handling.
     */
    private ImportConfiguration configuration;

    private AndroidCalendar calendar;
    private ContentValues values;
    private VEvent currentEvent;
    private TimeZoneResolver timeZoneManager;
    /**
     * Set at the start of each convert: true for a non-recurring event, which gets a DTEND column;
     * false for a recurring event, which gets a DURATION column instead.
     */
    private boolean useDtEnd;
    /**
     * May be null; when present it is told whenever a floating time is given the resolver's
     * default zone.
     */
    private InsertProcessor.TimeZoneListener listener;

    public VEventConverter(ImportConfiguration configuration, AndroidCalendar calendar, TimeZoneResolver timeZoneManager, InsertProcessor.TimeZoneListener listener) {
        this.calendar = calendar;
        this.timeZoneManager = timeZoneManager;
        this.listener = listener;
        this.configuration = configuration;
    }

    /**
     * Skipped when the Event.ACCESS_LEVEL column name is null. A CLASS value other than the three
     * handled ones falls back to the default level, and a missing CLASS leaves the column unset.
     */
    private void addAccessLevel() {
        if (Event.ACCESS_LEVEL == null)
            return;

        Clazz classification = currentEvent.getClassification();

        if (classification != null) {
            int accessLevel = Event.ACCESS_LEVEL_DEFAULT;

            if (classification == Clazz.PRIVATE)
                accessLevel = Event.ACCESS_LEVEL_PRIVATE;

            else if(classification == Clazz.CONFIDENTIAL)
                accessLevel = Event.ACCESS_LEVEL_CONFIDENTIAL;

            else if(classification == Clazz.PUBLIC)
                accessLevel = Event.ACCESS_LEVEL_PUBLIC;

            values.put(Event.ACCESS_LEVEL, accessLevel);
        }
    }

    /**
     * Always writes ALL_DAY: 1 when DTSTART is a date-only value, 0 otherwise. DTSTART is non-null
     * here because addDtStart runs earlier and throws when it is missing.
     */
    private void addAllDay() {
        if (VEventTools.isDateOnly(currentEvent.getStartDate()))
            values.put(Event.ALL_DAY, 1);

        else
            values.put(Event.ALL_DAY, 0);
    }

    /**
     * Precedence is the free override, then the busy override, then TRANSP. OPAQUE maps to busy
     * and any other transparency maps to free. With no override and no TRANSP, the column stays
     * unset.
     */
    private void addAvailability() {
        Transp transparency = currentEvent.getTransparency();

        if (configuration.getOverrideAvailabilityFree())
            values.put(Event.AVAILABILITY, Event.AVAILABILITY_FREE);

        else if (configuration.getOverrideAvailabilityBusy())
            values.put(Event.AVAILABILITY, Event.AVAILABILITY_BUSY);

        else if (transparency != null) {
            if (transparency == Transp.OPAQUE)
                values.put(Event.AVAILABILITY, Event.AVAILABILITY_BUSY);

            else
                values.put(Event.AVAILABILITY, Event.AVAILABILITY_FREE);
        }
    }

    /**
     * Only non-recurring events store DTEND, so a missing end date is fatal here rather than
     * falling back to a duration. The end date is normalized before it is converted to
     * milliseconds.
     */
    private void addDtEnd() throws DtEndMissing, TimeZoneNotFoundException {
        DtEnd endDate = currentEvent.getEndDate();
        if (useDtEnd) {
            if (endDate == null)
                throw new DtEndMissing();

            TimeZoneUtil.normalizeTimeZone(timeZoneManager, currentEvent, endDate, listener, configuration.getChooseFloatingTZ());
            values.put(Event.DTEND, VEventTools.getDateMillis(endDate));
        }
    }

    /**
     * DTSTART is required for every event. The exception propagates out of convert, so the partly
     * filled values map is abandoned.
     */
    private void addDtStart() throws DtStartMissing, TimeZoneNotFoundException {
        DtStart startDate = currentEvent.getStartDate();
        if (startDate == null)
            throw new DtStartMissing();

        TimeZoneUtil.normalizeTimeZone(timeZoneManager, currentEvent, startDate, listener, configuration.getChooseFloatingTZ());
        values.put(Event.DTSTART, VEventTools.getDateMillis(startDate));
    }

    /**
     * Recurring events only. Uses DURATION when present, otherwise derives one from DTSTART to
     * DTEND. A zero-length result, for example start and end both at 10:00, is written as "PT1D"
     * unless the configuration says to keep such events.
     */
    private void addDuration() {
        if (!useDtEnd) {
            Duration duration = currentEvent.getDuration();

            if (duration == null)
                duration = new Duration(currentEvent.getStartDate().getDate(), currentEvent.getEndDate().getDate());

            if (configuration.getDontFixPT0SEvents() || VEventTools.durationToMillis(duration.getDuration()) != 0)
                values.put(Event.DURATION, duration.getValue());

            else
                values.put(Event.DURATION, "PT1D");
        }
    }

    /**
     * The EXRULE value is copied verbatim; an absent or empty rule leaves the column unset.
     */
    private void addExRule() {
        ExRule property = (ExRule) currentEvent.getProperty("EXRULE");
        String exRule = null;

        if (property != null)
            exRule = property.getValue();

        if (!TextUtils.isEmpty(exRule))
            values.put(Event.EXRULE, exRule);
    }

    /**
     * The text goes through decodeString so ENCODING parameters are honoured. A null or empty
     * result leaves the column unset.
     */
    private void addEventDescription() {
        String eventDescription = decodeString(currentEvent.getDescription());

        if (!TextUtils.isEmpty(eventDescription))
            values.put(Event.DESCRIPTION, eventDescription);
    }

    /**
     * End zone for non-recurring events. An explicit zone ID is used as is. A floating end with
     * forced local time gets the resolver's default zone, and the listener hears UTC replaced by
     * that zone. Otherwise the column stays unset. The end date is non-null because addDtEnd
     * already threw for it.
     */
    private void addEventEndTimeZone() throws TimeZoneNotFoundException {
        if (useDtEnd) {
            if (currentEvent.getEndDate().getTimeZone() != null)
                values.put(Event.EVENT_END_TIMEZONE, currentEvent.getEndDate().getTimeZone().getID());

            else if (configuration.getForcedLocalTimezone()) {
                TimeZone defaultTimeZone = timeZoneManager.getDefaultZone();
                if (defaultTimeZone != null) {
                    if (listener != null)
                        listener.onTimeZones(currentEvent, TimeZone.getTimeZone("UTC"), defaultTimeZone);

                    values.put(Event.EVENT_END_TIMEZONE, defaultTimeZone.getID());
                }
            }
        }
    }

    private void addEventLocation() {
        String eventLocation = decodeString(currentEvent.getLocation());

        if (!TextUtils.isEmpty(eventLocation))
            values.put(Event.EVENT_LOCATION, eventLocation);
    }

    /**
     * The unbraced nesting pairs the first else with the forced-local check and the second else
     * with the null-zone check. So a floating start gets the default zone only for non-recurring
     * events with forced local time, and "UTC" otherwise. A recurring floating event therefore
     * gets UTC even when forced local time is on.
     */
    private void addEventTimeZone() throws TimeZoneNotFoundException {
        if (currentEvent.getStartDate().getTimeZone() == null)
            if (configuration.getForcedLocalTimezone() && useDtEnd) {
                TimeZone defaultTimeZone = timeZoneManager.getDefaultZone();
                if (defaultTimeZone != null) {
                    if (listener != null)
                        listener.onTimeZones(currentEvent, TimeZone.getTimeZone("UTC"), defaultTimeZone);

                    values.put(Event.EVENT_TIMEZONE, defaultTimeZone.getID());
                }
            } else
                values.put(Event.EVENT_TIMEZONE, "UTC");

        else
            values.put(Event.EVENT_TIMEZONE, currentEvent.getStartDate().getTimeZone().getID());
    }

    /**
     * Joins the dates of every EXDATE property into one comma-separated string. Each list is
     * converted with a flag saying whether DTSTART is date-only. Entries that are not ExDate
     * instances are skipped.
     */
    private void addExdate() {
        AbstractCollection properties = currentEvent.getProperties("EXDATE");
        if (properties != null && properties.size() > 0) {
            StringBuilder exdate = new StringBuilder();

            for (Object property : properties) {
                if (!(property instanceof ExDate))
                    continue;

                // The separator goes only between entries, so the result never starts with a
                // comma.
                if (exdate.length() > 0)
                    exdate.append(",");

                ExDate exDate = (ExDate) property;
                exdate.append(TimeZoneUtil.convertDateListToUtcList(VEventTools.isDateOnly(currentEvent.getStartDate()), exDate.getDates()));
            }

            if (exdate.length() > 0)
                values.put(Event.EXDATE, exdate.toString());
        }
    }

    /**
     * Uses the scheme-specific part of the organizer's CAL-ADDRESS, the text after "mailto:", only
     * when it matches Android's email pattern. In every other case, including when organizers are
     * configured to be discarded, the calendar's owner account is written instead.
     */
    @SuppressLint("DefaultLocale")
    private void addOrganizer() {
        if (!configuration.getDiscardOrganizer()) {
            Organizer organizer = currentEvent.getOrganizer();
            if (organizer != null && organizer.getCalAddress() != null && !TextUtils.isEmpty(organizer.getCalAddress().getSchemeSpecificPart())) {
                String organizerEmail = organizer.getCalAddress().getSchemeSpecificPart();

                if (Patterns.EMAIL_ADDRESS.matcher(organizerEmail).matches()) {
                    values.put(Event.ORGANIZER, organizerEmail);
                    return;
                }
            }
        }

        values.put(Event.ORGANIZER, calendar.getOwnerAccount());
    }

    /**
     * A RECURRENCE-ID marks this VEVENT as an override of one instance. Its normalized time in
     * milliseconds becomes ORIGINAL_INSTANCE_TIME.
     */
    private void addOriginalInstanceTime() throws TimeZoneNotFoundException {
        RecurrenceId recurrenceId = currentEvent.getRecurrenceId();
        if (recurrenceId != null) {
            TimeZoneUtil.normalizeTimeZone(timeZoneManager, currentEvent, recurrenceId, listener, configuration.getChooseFloatingTZ());
            values.put(Event.ORIGINAL_INSTANCE_TIME, VEventTools.getDateMillis(recurrenceId));
        }
    }

    /**
     * An RDATE holds either dates or periods. A period-only RDATE is rendered from its PeriodList.
     * A date RDATE is converted like EXDATE, and an empty converted list is dropped so no stray
     * comma is added.
     */
    private void addRDate() {
        AbstractCollection properties = currentEvent.getProperties("RDATE");
        if (properties != null && properties.size() > 0) {
            StringBuilder rdate = new StringBuilder();

            for (Object property : properties) {
                if (!(property instanceof RDate))
                    continue;

                RDate rDate = (RDate) property;

                if ((rDate.getDates() == null || rDate.getDates().size() == 0) && rDate.getPeriods() != null && rDate.getPeriods().size() > 0) {
                    PeriodList periods = rDate.getPeriods();
                    // Switches the period list to UTC form before it is rendered as text.
                    periods.setUtc(true);

                    if (rdate.length() > 0)
                        rdate.append(",");

                    rdate.append(periods.toString());

                } else {
                    String dateList = TimeZoneUtil.convertDateListToUtcList(VEventTools.isDateOnly(currentEvent.getStartDate()), rDate.getDates());
                    if (!TextUtils.isEmpty(dateList)) {
                        if (rdate.length() > 0)
                            rdate.append(",");

                        rdate.append(dateList);
                    }
                }
            }

            if (rdate.length() > 0)
                values.put(Event.RDATE, rdate.toString());
        }
    }

    /**
     * The RRULE value is copied verbatim; an absent or empty rule leaves the column unset.
     */
    private void addRRule() {
        RRule property = (RRule) currentEvent.getProperty("RRULE");
        String rrule = null;

        if (property != null)
            rrule = property.getValue();

        if (!TextUtils.isEmpty(rrule))
            values.put(Event.RRULE, rrule);
    }

    /**
     * CONFIRMED and CANCELLED map directly; any other status, including TENTATIVE, maps to
     * tentative. A missing STATUS leaves the column unset.
     */
    private void addStatus() {
        Status status = currentEvent.getStatus();
        if (status == null)
            return;

        int statusValue = Event.STATUS_TENTATIVE;

        if (status == Status.VEVENT_CONFIRMED)
            statusValue = Event.STATUS_CONFIRMED;

        else if (status == Status.VEVENT_CANCELLED)
            statusValue = Event.STATUS_CANCELED;

        values.put(Event.STATUS, statusValue);
    }

    private void addTitle() {
        String eventTitle = decodeString(currentEvent.getSummary());

        if (!TextUtils.isEmpty(eventTitle))
            values.put(Event.TITLE, eventTitle);
    }

    /**
     * Written only when the UID_2445 column name is available. A missing UID is logged as a
     * warning and does not stop the conversion.
     */
    private void addUID() {
        String uid = VEventTools.getEventUid(currentEvent);
        if (Event.UID_2445 != null) {
            if (uid != null)
                values.put(Event.UID_2445, uid);

            else
                LOGGER.warn("UID is missing.");
        }
    }

    /**
     * Returns null for an absent property or an empty value. With an ENCODING parameter it first
     * tries ical4j's string decoder. If that throws, including a failed cast, it re-reads the
     * value's bytes in the charset named by the parameter. If that also fails, it returns the raw
     * value.
     */
    public static String decodeString(Property property) {
        if (property != null) {
            String value = property.getValue();

            if (TextUtils.isEmpty(value))
                return null;

            Content parameter = property.getParameter("ENCODING");
            if (parameter != null) {
                try {
                    return DecoderFactory.getInstance().createStringDecoder((Encoding) parameter).decode(value);

                } catch (Exception e) {
                    try {
                        return new String(value.getBytes(parameter.getValue()));

                    } catch (Exception e2) {
                        return value;
                    }
                }
            }

            return value;
        }

        return null;
    }

    /**
     * True only when the property exists and has a non-empty value, so an empty RRULE does not
     * make an event recurring.
     */
    private boolean hasProperty(String name) {
        Content property = currentEvent.getProperty(name);

        return property != null && !TextUtils.isEmpty(property.getValue());
    }

    // Recurring events are stored with a duration instead of an end date
    private boolean useDtEnd() {
        // Any single one of the four properties is enough; for example, an event with only an
        // EXDATE and no RRULE still takes the duration path.
        return !hasProperty(Property.RRULE) && !hasProperty(Property.EXRULE) && !hasProperty(Property.RDATE) && !hasProperty(Property.EXDATE);
    }

    /**
     * A fresh ContentValues per call keeps columns from the previous event out. useDtEnd is
     * computed before any step because addDtEnd, addDuration and both time-zone steps branch on
     * it.
     */
    public ContentValues convert(VEvent event) throws DtEndMissing, DtStartMissing, TimeZoneNotFoundException {
        values = new ContentValues();

        this.currentEvent = event;

        useDtEnd = useDtEnd();

        addCalendarId();

        addOrganizer();

        addTitle();

        addEventLocation();

        addEventDescription();

        addEventColor();

        // Must run before addEventTimeZone, addAllDay and addDuration, which dereference the start
        // date without a null check.
        addDtStart();

        // Must run before addEventEndTimeZone, which dereferences the end date whenever useDtEnd
        // is true.
        addDtEnd();

        addEventTimeZone();

        addEventEndTimeZone();

        addAllDay();

        addDuration();

        addRRule();

        addRDate();

        addExRule();

        addExdate();

        addOriginalId();

        addOriginalSyncId();

        addOriginalInstanceTime();

        addOriginalAllDay();

        addAccessLevel();

        addAvailability();

        addGuestsCanModify();

        addGuestsCanInviteOthers();

        addGuestsCanSeeGuests();

        addCustomAppPackage();

        addCustomAppUri();

        addUID();

        addStatus();

        addHasAlarm();

        addHasAttendeeData();

        addHasExtendedProperties();

        return values;
    }

    private void addCalendarId() {
        values.put(Event.CALENDAR_ID, calendar.getId());
    }

    private void addCustomAppPackage() {
    }

    private void addCustomAppUri() {
    }

    private void addEventColor() {
    }

    private void addGuestsCanInviteOthers() {
    }

    /**
     * Always writes 1, letting guests modify every imported event regardless of the source data.
     */
    private void addGuestsCanModify() {
        values.put(Event.GUESTS_CAN_MODIFY, 1);
    }

    private void addGuestsCanSeeGuests() {
    }

    private void addHasAlarm() {
    }

    private void addHasAttendeeData() {
    }

    private void addHasExtendedProperties() {
    }

    private void addOriginalAllDay() {
    }

    private void addOriginalId() {
    }

    private void addOriginalSyncId() {
    }
}
