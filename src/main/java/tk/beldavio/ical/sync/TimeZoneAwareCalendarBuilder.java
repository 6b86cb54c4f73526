package tk.beldavio.ical.sync;

import android.text.TextUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.calendar.importer.CalendarBuilder;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.component.VTimeZone;

/**
 * Extension of the default CalendarBuilder that caches parsed timezones.
 * Timezone definitions that were already parsed once are removed from the
 * text before parsing, and the cached components are added to the calendar
 * again when it is started.
 */
class TimeZoneAwareCalendarBuilder extends CalendarBuilder {
    /**
     * The compiled pattern for matching timezone-parts in the calendar.
     */
    private static final Pattern TIMEZONE_PATTERN = Pattern.compile("BEGIN:VTIMEZONE.*?END:VTIMEZONE", Pattern.DOTALL | Pattern.MULTILINE);

    /**
     * Cache for storing the timezones.
     */
    private Map timezoneCache = new HashMap();

    /**
     * List with timezones, the next calendar should add.
     */
    private List pendingTimeZones;

    /**
     * The logger instance.
     */
    private static final Logger LOG = LoggerFactory.getLogger("tk.beldavio.ical.sync.TimeZoneAwareCalendarBuilder");


    /**
     * Instantiates a calendar.builder extending it with the ability of delaying
     * the parsing of timezones for the event.
     */
    public TimeZoneAwareCalendarBuilder() {
        pendingTimeZones = new ArrayList();
    }


    /**
     * Timezone blocks whose exact text was cached by an earlier call are cut from the content and
     * added back from the cache in onCalendarStarted. New blocks are parsed normally and cached
     * afterwards. pendingTimeZones is instance state, so a builder handles one parse at a time.
     */
    public Calendar parseCalendar(String content) throws IOException, ParserException {
        pendingTimeZones.clear();
        // DOTALL lets a block span lines. The reluctant .*? stops at the first END:VTIMEZONE, so
        // each block is matched on its own.
        final Matcher m = TIMEZONE_PATTERN.matcher(content);
        final List<String> toRemove = new ArrayList<>();
        final List<String> later = new ArrayList<>();

        while (m.find()) {
            final String match = m.group();

            // The key is the whole block text, so any difference, even in whitespace, is a cache
            // miss.
            final VTimeZone tz = (VTimeZone) timezoneCache.get(match);

            if (tz != null) {
                pendingTimeZones.add(tz);
                toRemove.add(match);
            } else {
                later.add(match);
            }
        }

        for (String match : toRemove) {
            // replace removes every occurrence of the block, not only the first.
            content = content.replace(match, "");
        }

        // onCalendarStarted runs during this build, which is why pendingTimeZones has to be filled
        // before it.
        final Calendar calendar = super.build(new ByteArrayInputStream(content.getBytes("UTF-8")));

        if (later.size() > 0) {
            final ComponentList vTimeZones = calendar.getComponents("VTIMEZONE");

            if (vTimeZones != null) {
                Iterator i = vTimeZones.iterator();

                while (i.hasNext()) {
                    final VTimeZone vtz = (VTimeZone) i.next();

                    final String val =
                            (vtz.getTimeZoneId() != null) ?
                                    vtz.getTimeZoneId().getValue() :
                                    null;

                    // A timezone without a TZID cannot be tied to its source text. It is not
                    // cached and is parsed again on the next call.
                    if (TextUtils.isEmpty(val)) {
                        TimeZoneAwareCalendarBuilder.LOG.error("Timezone not found"
                                + "\u2026");
                    } else {
                        final Pattern tzidLine = Pattern.compile("TZID:" + Pattern.quote(val) + "(\\r?\\n|\\r|$)");
                        for (String vt : later) {
                            // A block is tied to a parsed timezone through its "TZID:" line. For
                            // example, the VTimeZone with id Europe/Berlin is cached under the
                            // text of any block with a line ending in "TZID:Europe/Berlin".
                            if (tzidLine.matcher(vt).find()) {
                                timezoneCache.put(vt, vtz);
                            }
                        }
                    }
                }
            }
        }

        return calendar;
    }

    /**
     * This method triggers when this calendar was started, so just add the
     * timezones.
     */
    @Override
    public void onCalendarStarted(Calendar calendar) {
        if (pendingTimeZones != null) {
            for (VTimeZone vz : (Iterable<VTimeZone>) pendingTimeZones) {
                calendar.getComponents().add(vz);
            }
        }
    }
}
