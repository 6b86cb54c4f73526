/*
 * Converts one calendar event row, read through a CursorReader, into an ical4j VEvent. convert
 * resets the shared property list and reader, then runs the add methods in a fixed sequence; each
 * reads columns and appends properties. fixDtEndDuration then replaces DTEND with an equal
 * DURATION when recurrence properties exist and no duration was added. Time zones used for start
 * and end are recorded in the ExportCache, and the finished event is handed to that cache either
 * for recurrence post-processing or as already processed. State lives in fields, so calls to
 * convert on one instance must not overlap.
 */
package tk.beldavio.ical.model.converter;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.TextUtils;

import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;

import app.timezone.TimeZoneResolver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.UUID;

import net.fortuna.ical4j.model.Content;
import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateList;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.Period;
import net.fortuna.ical4j.model.PeriodList;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.TimeZone;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.Value;
import net.fortuna.ical4j.model.property.Clazz;
import net.fortuna.ical4j.model.property.DateListProperty;
import net.fortuna.ical4j.model.property.DateProperty;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStamp;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.Duration;
import net.fortuna.ical4j.model.property.ExDate;
import net.fortuna.ical4j.model.property.ExRule;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.Organizer;
import net.fortuna.ical4j.model.property.RDate;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.Status;
import net.fortuna.ical4j.model.property.Summary;
import net.fortuna.ical4j.model.property.Transp;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.Url;

import tk.beldavio.ical.model.ExportCache;
import tk.beldavio.ical.model.models.Event;

import app.support.CursorReader;

import provider.BaseProviderHelper;

import com.google.common.base.Splitter;

/**
 * A converter class converting cursors representing an event into {@link VEvent}s.
 */
public class CEventConverter
{
    private static final Logger LOGGER = LoggerFactory.getLogger("tk.beldavio.ical.model.converter.CEventConverter");
    /**
     * The property list of the event being built. It is replaced at the start of each convert call
     * and read later by hasProperty and fixDtEndDuration.
     */
    private PropertyList properties;
    private CursorReader tool;
    private final TimeZoneRegistry registry;
    private final ExportCache exportCache;
    /**
     * A single DTSTAMP created at construction and added to every event this instance converts.
     */
    private final DtStamp dtStamp;
    /**
     * Chooses between a random UUID and a content digest when no UID is supplied; see createUid.
     */
    private final boolean useSeedForUid;
    private final boolean isSyncCalendar;
    /**
     * Selects how addOrganizer turns the organizer column into a calendar address.
     */
    private final boolean isOrganizerLegacy;

    public CEventConverter(final TimeZoneRegistry registry, final ExportCache exportCache, final boolean useSeedForUid, final boolean isSyncCalendar)
    {
        // This constructor uses the non-legacy organizer handling.
        this(registry, exportCache, useSeedForUid, isSyncCalendar, false);
    }

    public CEventConverter(final TimeZoneRegistry registry, final ExportCache exportCache, final boolean useSeedForUid, final boolean isSyncCalendar, final boolean isOrganizerLegacy)
    {
        this.registry = registry;
        this.exportCache = exportCache;

        dtStamp = new DtStamp();
        this.useSeedForUid = useSeedForUid;
        this.isSyncCalendar = isSyncCalendar;
        this.isOrganizerLegacy = isOrganizerLegacy;
    }

    /**
     * Date-only pattern that convert(String) uses as a fallback when ical4j cannot parse a value.
     */
    @SuppressLint("SimpleDateFormat")
    public static SimpleDateFormat ISO8601FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    private void addAccesslevel()
    {
        // A null column name means there is no access level column, so no CLASS property is
        // written.
        if (Event.ACCESS_LEVEL == null)
            return;

        final int accessLevel = tool.getInt(Event.ACCESS_LEVEL);
        // The default level and any unknown value add no CLASS property.
        if (accessLevel != Event.ACCESS_LEVEL_DEFAULT)
            if (accessLevel == Event.ACCESS_LEVEL_CONFIDENTIAL){
            	properties.add(Clazz.CONFIDENTIAL);
            }
            else if (accessLevel == Event.ACCESS_LEVEL_PRIVATE){
            	properties.add(Clazz.PRIVATE);
            }
            else if (accessLevel == Event.ACCESS_LEVEL_PUBLIC){
            	properties.add(Clazz.PUBLIC);
            }
    }

    /**
     * Add availability.
     */
    private void addAvailability()
    {
        final int availability = tool.getInt(Event.AVAILABILITY);
        // Busy and tentative make the event block time (OPAQUE); free and every other value make
        // it TRANSPARENT.
        if (availability == Event.AVAILABILITY_BUSY || availability == Event.AVAILABILITY_TENTATIVE)
        {
            properties.add(Transp.OPAQUE);
        }
        else
        {
            properties.add(Transp.TRANSPARENT);
        }
    }

    private void addCreated()
    {
    }

    /**
     * Add description.
     */
    private void addDescription()
    {
        final String description = tool.getString(Event.DESCRIPTION);
        if (!TextUtils.isEmpty(description))
        {
            properties.add(new Description(description));
        }
    }

    private void addDtEnd()
    {
        TimeZone tz = null;

        long end = tool.getLong(Event.DTEND);
        // A stored end of 0 means the row has no end time, and addDuration handles the event
        // instead.
        if (end != 0)
        {
            // ok we will have a dtend and no duration
            String timezone = tool.getString(Event.EVENT_END_TIMEZONE);
            if (TextUtils.isEmpty(timezone))
                timezone = tool.getString(Event.EVENT_TIMEZONE);

            if (!TimeZoneResolver.isUtcId(timezone) && !TextUtils.isEmpty(timezone))
            {
                tz = registry.getTimeZone(timezone);
                // A zone that the registry resolves to a UTC ID is treated as UTC as well.
                if (tz != null && TimeZoneResolver.isUtcId(tz.getID()))
                    tz = null;
            }
            if (tz != null)
            {
                exportCache.addTimezone(tz);
            }
            LOGGER.debug("Using dtend");

            DtEnd dtend;

            // create the appropriate end.
            if (isAllDayEvent())
            {
                dtend = new DtEnd(new Date(end));
            }
            else
            {
                dtend = new DtEnd();
                createDateTimeString(end, dtend, tz);
            }

            properties.add(dtend);
        }
        else
        {
            LOGGER.debug("Skipping dtend");
        }
    }

    private void addDtStamp()
    {
        properties.add(dtStamp);
    }

    private void addDtStart()
    {
        String timezone = tool.getString(Event.EVENT_TIMEZONE);

        TimeZone tz = null;
        // Uses the same zone rule as addDtEnd: an empty ID or a UTC-like ID leaves tz null, and
        // the start is written as UTC.
        if (!TimeZoneResolver.isUtcId(timezone) && !TextUtils.isEmpty(timezone))
        {
            tz = registry.getTimeZone(timezone);
            if (tz != null && TimeZoneResolver.isUtcId(tz.getID()))
                tz = null;
        }

        long dtStart = tool.getLong(Event.DTSTART);

        DtStart start;
        // All-day starts are written as a plain DATE, without a zone.
        if (isAllDayEvent())
        {
            LOGGER.debug("All day event.");
            start = new DtStart(new Date(dtStart));
        }
        else
        {
            start = new DtStart();
            createDateTimeString(dtStart, start, tz);
        }
        if (tz != null)
            exportCache.addTimezone(tz);

        properties.add(start);
    }

    private void addDuration()
    {
        long end = tool.getLong(Event.DTEND);
        // A duration is considered only when no end time exists, so this method and addDtEnd never
        // both add an end.
        if (end != 0) return;

        String duration = tool.getString(Event.DURATION);
        if (!TextUtils.isEmpty(duration))
        {
            LOGGER.debug("Using duration");

            // The stored text is parsed as an iCalendar duration string such as PT1H or P1D.
            properties.add(new Duration(new Dur(duration)));

            return;
        }
        // With neither an end nor a duration, the event is written with only a start.
        LOGGER.warn("No end could be determined.");
    }

    private void addExDate() throws Exception
    {

        DateList exdatelist = null;
        // All-day events get DATE exception dates; other events get DATE-TIME values flagged as
        // UTC.
        final boolean isGoogleExDate = isAllDayEvent();

        final String exdates = tool.getString(Event.EXDATE);

        exdatelist = convertUtcListToDateList(isGoogleExDate, exdates);
        if (exdatelist != null)
        {
            final DateListProperty exdate = new ExDate(exdatelist);
            if (!isGoogleExDate) exdate.setUtc(true);

            properties.add(exdate);
        }
    }

    private void addExRule() throws ParseException
    {
        final String exrule = tool.getString(Event.EXRULE);

        if (!TextUtils.isEmpty(exrule))
        {
            ExRule exRule = new ExRule();
            exRule.setValue(exrule);
            properties.add(exRule);
        }
    }

    private void addLastModified()
    {
    }

    private void addLocation()
    {
        final String location = tool.getString(Event.EVENT_LOCATION);
        if (!TextUtils.isEmpty(location))
        {
            properties.add(new Location(location));
        }
    }

    private void addOrganizer()
    {
        Organizer o = new Organizer();

        try
        {
            String organizer = tool.getString(Event.ORGANIZER);

            if (!TextUtils.isEmpty(organizer))
            {
                // Legacy mode uses the stored value as the address unchanged. Otherwise a value
                // without @ adds no ORGANIZER at all, and an existing mailto: prefix in any letter
                // case is stripped before a single lowercase prefix is added back.
                if (isOrganizerLegacy)
                {
                    o.setCalAddress(BaseProviderHelper.toUri((organizer)));
                }
                else
                {
                    if (!organizer.contains("@")) return;

                    if (organizer.toLowerCase().startsWith("mailto:"))
                    {
                        organizer = organizer.substring("mailto:".length());
                    }
                    o.setCalAddress(BaseProviderHelper.toUri(("mailto:" + organizer)));
                }
            }

            // An empty organizer column still adds an ORGANIZER property, one without an address.
            properties.add(o);
        }
        catch (Exception e)
        {
            // A failure here drops only the organizer; the rest of the event is still converted.
            LOGGER.error("Organizer parsing failed: {}", e.getMessage());
        }
    }

    private void addRDate() throws Exception
    {
        final String rdates = tool.getString(Event.RDATE);
        if(TextUtils.isEmpty(rdates)) return;

        // periods given as start/end
        if (rdates.replaceAll("[^;,]*;", "").contains("/"))
        {
            PeriodList periods = parsePeriodList(rdates);
            if (periods != null && periods.size() > 0)
            {
                DateListProperty rdate = new RDate(periods);
                // Period RDATEs are always flagged as UTC.
                rdate.setUtc(true);
                properties.add(rdate);
            }
        }
        else
        {
            // Date lists follow the same all-day rule as addExDate.
            boolean isGoogleDate = isAllDayEvent();
            DateList datelist = convertUtcListToDateList(isGoogleDate, rdates);
            if (datelist != null)
            {
                DateListProperty rdate = new RDate(datelist);
                if (!isGoogleDate) rdate.setUtc(true);
                properties.add(rdate);
            }
        }
    }

    private void addRecurrenceId()
    {
    }

    private void addRRule() throws ParseException
    {
        // The column is read by the literal name RRULE, not through an Event constant.
        final String rrule = tool.getString("RRULE");

        if (!TextUtils.isEmpty(rrule))
        {
            properties.add(new RRule(rrule));
        }
    }

    private void addSequence()
    {
    }

    private void addStatus()
    {
        // A missing status reads as -1 and writes no STATUS property.
        final int status = tool.getIntOrDefault(Event.STATUS, -1);
        if (status == -1) return;
        
        // Confirmed and canceled map directly; every other code, tentative included, gives
        // TENTATIVE.
        Status statusprop = Status.VEVENT_TENTATIVE;

        if (status == Event.STATUS_CONFIRMED) statusprop = Status.VEVENT_CONFIRMED;
        else if (status == Event.STATUS_CANCELED) statusprop = Status.VEVENT_CANCELLED;
        
        LOGGER.info("Event status: {} -> {}", statusprop, status);
        properties.add(statusprop);
    }

    private void addSummary()
    {
        final String summary = tool.getString(Event.TITLE);

        if (!TextUtils.isEmpty(summary))
        {
            properties.add(new Summary(summary));
        }
    }

    /**
     * Feeds a column's text into the digest only when it is non-empty and reports whether it did,
     * so callers can fall back to another column.
     */
    private static boolean addToDigest(Hasher digest, CursorReader tool, String column)
    {
        String data = tool.getString(column);
        if (!TextUtils.isEmpty(data))
        {
            digest.putUnencodedChars(data);
            LOGGER.debug("Adding {} to digest.", column);

            return true;
        }
        LOGGER.debug("Not adding {} to digest.", column);

        return false;
    }

    private void addUid(final String uid)
    {
        properties.add(createUid(tool, uid, useSeedForUid));
    }

    private void addUrl()
    {
        // The custom app URI column is read only on Jelly Bean or later, and a URI that fails to
        // convert adds no URL.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
        {
            String uri = tool.getString("customAppUri");
            if (!TextUtils.isEmpty(uri))
            {
                try
                {
                    properties.add(new Url(BaseProviderHelper.toUri(uri)));
                }
                catch (Exception e)
                {

                }
            }
        }

    }

    /**
     * Splits a comma-separated list and parses each item with convert(String). For all-day lists
     * each parsed date-time is reduced to a DATE. Empty input returns null, and so does an empty
     * result, so the callers add nothing.
     */
    private DateList convertUtcListToDateList(final boolean isGoogleExDate, final String exdates) throws Exception
    {
        if (TextUtils.isEmpty(exdates)) return null;
        DateList dates;

        if (isGoogleExDate) dates = new DateList(Value.DATE);
        else
            dates = new DateList();

        for (final String date : Splitter.on(",").split(exdates))
        {
            final DateTime dt = convert(date);

            if (isGoogleExDate)// all day events only use the date representation
                dates.add(new Date(dt));
            else
                dates.add(dt);
        }

        LOGGER.debug("Converted form google ex/rdate to iCal ex/rdate: {} -> {}", exdates, dates);

        if (dates.size() == 0) return null;

        return dates;
    }

    private void createDateTimeString(final long time, final DateProperty prop, final TimeZone tz)
    {
        // Without a zone the instant is flagged UTC, so the same milliseconds are written as a UTC
        // time instead of a floating local time.
        final DateTime dt = new DateTime(time);

        if (tz != null) dt.setTimeZone(tz);
        else
            dt.setUtc(true);

        prop.setDate(dt);
    }

    /**
     * A non-empty uid is returned unchanged. Otherwise seed mode gives a new random UUID on every
     * call. Non-seed mode hashes DTSTART, then DTEND or else DURATION, then TITLE or else
     * DESCRIPTION, which gives a stable ID for an unchanged row.
     */
    static Uid createUid(final CursorReader tool, String uid, boolean useSeedForUid)
    {
        if (TextUtils.isEmpty(uid))
        {
            if (useSeedForUid)
            {
                uid = UUID.randomUUID().toString();
            }
            else
            {
                Hasher digest = Hashing.md5().newHasher();

                addToDigest(digest, tool, Event.DTSTART);
                // duration and dtend may be interchanged.
                if (!addToDigest(digest, tool, Event.DTEND))
                    addToDigest(digest, tool, Event.DURATION);

                // if we have a title we don't need the description.
                if (!addToDigest(digest, tool, Event.TITLE))
                    addToDigest(digest, tool, Event.DESCRIPTION);

                // Identical start, end and title text always produce the same hex digest, so
                // exporting an unchanged row again keeps its UID.
                uid = digest.hash().toString() + "-icalimportexport";

                LOGGER.debug("Event's new UID: {}", uid);
            }
        }

        return new Uid(uid);
    }

    /**
     * Fixes a wrong dtend duration combination
     */
    private void fixDtEndDuration()
    {
        // When any of RRULE, EXRULE, RDATE or EXDATE has a value and no DURATION exists, DTEND is
        // replaced by the span from DTSTART to DTEND. For example, a 10:00 start and an 11:30 end
        // become a duration of 1 hour 30 minutes.
        if (hasProperty("DTEND"))
        {
            if (!useDtEnd() && !hasProperty("DURATION"))
            {
                // The cast is safe to reach only because hasProperty("DTEND") held. DTSTART is
                // present because addDtStart always adds it.
                DtEnd dtend = (DtEnd) properties.getProperty("DTEND");

                properties.remove(dtend);

                DtStart dtstart = (DtStart) properties.getProperty("DTSTART");

                properties.add(new Duration(dtstart.getDate(), dtend.getDate()));

                LOGGER.info("Fixed wrong dtend.");
            }
        }
    }

    private boolean hasProperty(final String name)
    {
        // A property that exists but has an empty value counts as absent.
        final Content content = (Content) properties.getProperty(name);

        return content != null && !TextUtils.isEmpty(content.getValue());
    }

    private PeriodList parsePeriodList(final String exdates) throws Exception
    {
        if (TextUtils.isEmpty(exdates)) return null;
        // The list is created in UTC mode.
        PeriodList periods = new PeriodList(true);

        for (String period : Splitter.on(",").split(exdates))
        {
            String[] p = period.split("/");

            DateTime start = convert(p[0]);
            DateTime end = convert(p[1]);

            Period per = new Period(start, end);
            periods.add(per);
        }

        LOGGER.debug("Converted form google ex/rdate to iCal ex/rdate: {} -> {}", exdates, periods);
        if (periods.size() == 0) return null;
        return periods;
    }

    private boolean useDtEnd()
    {
        // DTEND is kept only for events without recurrence; any one of the four recurrence
        // properties with a value rules it out.
        return !hasProperty("RRULE") && !hasProperty("EXRULE") && !hasProperty("RDATE") && !hasProperty("EXDATE");
    }

    /**
     * Parses one item of the form [zone;]value. It tries iCalendar DATE-TIME parsing first and
     * falls back to yyyy-MM-dd; the zone, when given, is applied after parsing. If both parsers
     * fail it throws, and the exception propagates out of convert and aborts the whole event.
     */
    private DateTime convert(String isoDate) throws Exception
    {

        DateTime date = null;
        TimeZone tz = null;
        String value = isoDate;
        // optional timezone prefix separated by ';'
        if (isoDate.contains(";"))
        {
            String[] arr = isoDate.split(";");

            tz = registry.getTimeZone(arr[0]);

            value = arr[1];
        }

        try
        {
            date = new DateTime(value);
        }
        catch (ParseException e)
        {
            LOGGER.warn("Datetime could not be parsed: " + isoDate + " trying ISO8601.", e);
            try
            {
                date = new DateTime(ISO8601FORMAT.parse(value));
            }
            catch (ParseException e1)
            {
                LOGGER.warn("Iso date could not be parsed.", e);
            }
        }

        if (date != null && tz != null)
        {
            LOGGER.debug("Setting timezone.");
            date.setTimeZone(tz);
        }

        if (date == null) throw new Exception("Reocurrence date could not be parsed: " + isoDate);

        return date;
    }

    private boolean shouldHandleRecurrence(CursorReader tool)
    {
        // A non-zero original ID or original instance time marks the row as an instance of another
        // event's series.
        return tool.getLong(Event.ORIGINAL_ID) != 0 
        	|| tool.getLong(Event.ORIGINAL_INSTANCE_TIME) != 0;

    }

    private boolean isAllDayEvent()
    {
        // Only the value 1 counts as all-day.
        return tool.getInt(Event.ALL_DAY) == 1;
    }

    public VEvent convert(final CursorReader tool, final String uid) throws Exception
    {
        this.tool = tool;
        properties = new PropertyList();

        // The row ID is read first and becomes the key under which the export cache stores the
        // event.
        long id = tool.getLong(Event._ID);

        addDtStart();
        addAvailability();

        addDtEnd();
        addDuration();
        addOrganizer();
        addSummary();
        addDescription();
        addLocation();
        addStatus();
        addRecurrenceId();
        if (isSyncCalendar) addUrl();
        addExDate();
        addRDate();
        addExRule();
        addRRule();
        addCreated();
        addDtStamp();
        addLastModified();
        addSequence();
        addUid(uid);
        addAccesslevel();

        // Runs after every add method because it inspects DTSTART, DTEND, DURATION and the
        // recurrence properties added above.
        fixDtEndDuration();

        VEvent e = new VEvent(properties);

        // Series instances go to post-processing with their original event ID, their instance time
        // and the original all-day flag. All other events are stored as processed at once.
        if (shouldHandleRecurrence(tool))
        {
            exportCache.addEventPostProcessing(e, id,
            		tool.getLong(Event.ORIGINAL_ID),
            		tool.getLong(Event.ORIGINAL_INSTANCE_TIME),
            		tool.getInt(Event.ORIGINAL_ALL_DAY) == 1);
        }
        else exportCache.addProcessedEvent(e, id);

        return e;
    }
}
