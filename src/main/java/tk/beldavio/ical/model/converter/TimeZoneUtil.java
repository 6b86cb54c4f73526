/*
 * Static helpers that prepare ical4j date values for storage. convertDateListToUtcList turns an
 * RDATE/EXDATE-style DateList into one comma-separated string of UTC values. normalizeTimeZone
 * asks a TimeZoneResolver which zone a date property should carry and hands the result to
 * setTimeZone. setTimeZone swaps the zone but restores the property's original text, so the
 * wall-clock digits stay and only their zone changes. Zone changes are reported through the
 * optional InsertProcessor.TimeZoneListener.
 */
package tk.beldavio.ical.model.converter;

import com.google.common.base.Joiner;

import app.timezone.TimeZoneResolver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateList;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.TimeZone;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.DateProperty;

import tk.beldavio.ical.processor.InsertProcessor;
import tk.beldavio.ical.tools.timezone.TimeZoneNotFoundException;

import app.support.VEventTools;

public class TimeZoneUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger("tk.beldavio.ical.model.TimeZoneUtil");

    public static String convertDateListToUtcList(boolean fixFloatingDueDate, DateList dateList) {
        // Null and empty lists both return null rather than an empty string.
        if (dateList == null || dateList.size() == 0)
            return null;

        List<String> dates = new LinkedList<>();
        for (int i = 0; i < dateList.size(); i++) {
            Object obj = dateList.get(i);
            // ical4j's DateTime extends Date, so this check must come before the Date branch, or
            // date-times would be written as date-only values.
            if (obj instanceof DateTime) {
                DateTime dateTime = (DateTime) dateList.get(i);
                // Only a floating value (not UTC and without a zone) is reparsed, and only when
                // fixFloatingDueDate is set; its text is parsed with VEventTools' date format into
                // a new UTC DateTime.
                if (fixFloatingDueDate && !dateTime.isUtc() && dateTime.getTimeZone() == null) {
                    // Floating date times are reparsed and treated as UTC
                    DateTime newDateTime = new DateTime(true);
                    try {
                        newDateTime.setTime(VEventTools.getDateFormat().parse(dateTime.toString()).getTime());
                        LOGGER.debug("DATETIME: {}", newDateTime);
                        dateTime = newDateTime;
                    } catch (ParseException e) {
                        // If parsing fails, the original floating value is added unchanged,
                        // without setUtc.
                        LOGGER.warn("exdate/rdate could not be fixed: {}", e.getMessage());
                    }

                } else {
                    // setUtc changes the DateTime object held in dateList, so the caller's list is
                    // altered as a side effect.
                    dateTime.setUtc(true);
                }
                dates.add(dateTime.toString());

            } else if (obj instanceof Date) {
                // Date-only entries are formatted with VEventTools' date format and given a
                // trailing "Z" to mark UTC.
                dates.add(VEventTools.getDateFormat().format((Date) obj) + "Z");
            } else {
                // Anything else is logged and left out, so the result can hold fewer entries than
                // dateList.
                LOGGER.warn("Rdate/Exdate could not be converted to utc: {}, {}", obj, obj.getClass());
            }
        }

        // For example, two converted entries A and B yield "A,B".
        String result = Joiner.on(",").join(dates);
        LOGGER.debug("Converted to reocurring date: {}", result);

        return result;
    }

    /**
     * Null, UTC and date-only properties are left untouched. A property with a zone gets the
     * resolver's zone. A floating one gets the resolver's guess only when chooseFloatingTz is set, and
     * otherwise the default zone.
     */
    public static void normalizeTimeZone(TimeZoneResolver tzResolver, VEvent mVEvent, DateProperty dateProperty, InsertProcessor.TimeZoneListener timeZoneListener, boolean chooseFloatingTz) throws TimeZoneNotFoundException {
        if (dateProperty != null && !dateProperty.isUtc() && !VEventTools.isDateOnly(dateProperty)) {
            TimeZone timeZone = dateProperty.getTimeZone();
            if (timeZone != null) {
                TimeZone normalizedTimeZone = tzResolver.normalizeZone(timeZone, dateProperty.getDate().getTime(), mVEvent);
                setTimeZone(dateProperty, normalizedTimeZone);
                // For a zoned property the listener is told only when the resolver returned a
                // non-null zone with a different ID.
                if (timeZoneListener != null && normalizedTimeZone != null && !timeZone.getID().equals(normalizedTimeZone.getID())) {
                    timeZoneListener.onTimeZones(mVEvent, timeZone, normalizedTimeZone);
                }
            } else {
                TimeZone normalizedZone = null;
                if (chooseFloatingTz)
                    normalizedZone = tzResolver.normalizeZone(
                            null, dateProperty.getDate().getTime(),
                            mVEvent);

                // The default zone also covers a resolver that returns null when chooseFloatingTz
                // is set.
                if (normalizedZone == null) {
                    normalizedZone = tzResolver.getDefaultZone();

                }
                // Unlike the zoned branch, a floating property always notifies the listener, with
                // null as the old zone.
                if (timeZoneListener != null)
                    timeZoneListener.onTimeZones(mVEvent, null, normalizedZone);

                setTimeZone(dateProperty, normalizedZone);
            }
        }
    }

    public static void setTimeZone(DateProperty dateProperty, TimeZone normalizedZone) {
        // The text is captured before the zone change so that it can be compared and restored.
        String oldValue = dateProperty.getValue();
        dateProperty.setTimeZone(normalizedZone);
        // When the zone change rewrote the text, writing the old text back keeps the wall-clock
        // time and reinterprets it in the new zone; a value reading 09:00 still reads 09:00, now
        // in the normalized zone.
        if (!oldValue.equals(dateProperty.getValue())) {
            LOGGER.debug("Values differ: {} -> {}",
                    oldValue,
                    dateProperty.getValue());
            try {
                dateProperty.setValue(oldValue);
            } catch (ParseException e) {
                // This must not happen
                LOGGER.error("This should never happen.", e);
            }
        }
    }
}
