/*
 * Renders an event's ContentValues as an HTML fragment with one bold-labelled line per known
 * column, in the fixed order of ckeys, each formatted by the printer registered for that column.
 * When the values carry a "diff_marker" key, the old value stored under a column's diff key is
 * printed right after the new value. Diff entries not used that way are listed afterwards in a
 * separate section. The inner printer classes read the outer truncate field, and the printers that
 * use mapping keep their caches for the life of this instance. Resources are read once in the
 * constructor, so append can be called repeatedly afterwards.
 */
package tk.beldavio.ical.model.models.printers;

import android.content.ContentValues;
import android.content.res.Resources;
import android.text.TextUtils;

import com.google.common.base.Joiner;

import app.calendar.importer.EventImportProcessor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.resources.AttrIds;
import app.resources.ResourceIds;

import app.ui2.AppConstants;

import tk.beldavio.ical.model.models.Event;

import app.support.VEventTools;

public class CEventPrinter
{
    /**
     * Fixed print order: a column is printed only if both the values and cPrinters contain it, so
     * a key missing here is never printed even if it has a registered printer.
     */
    private static String[] ckeys = new String[]
            {
                    Event.TITLE, Event.STATUS, Event.DTSTART, Event.DTEND, Event.DURATION,
                    Event.DESCRIPTION, Event.EVENT_LOCATION, Event.ORGANIZER, Event.RRULE, Event.RDATE, Event.EXRULE,
                    Event.EXDATE
            };

    /**
     * Character limit handed to the printers; the inner printer classes read this outer field in
     * their constructors.
     */
    private int truncate;

    /**
     * Column name to printer; the date, organizer and duration printers cache converted text, so a
     * value repeated across calls is converted only once per CEventPrinter.
     */
    private Map<String, PrettyPrinter> cPrinters = new HashMap<String, PrettyPrinter>();
    /**
     * Localized text written before each old value; append closes it with "</i></small>", so this
     * label must open that markup.
     */
    private String oldValue;
    /**
     * Heading written before the list of remaining diff entries.
     */
    private String otherChangedValues;
    /**
     * Key whose string value is appended verbatim at the very end, with no label or separator.
     */
    public static String CUSTOM_PROPERTY = "custom_property";

    public CEventPrinter(int truncate, Resources resources)
    {
        // Must be assigned before the printers below are built, since the inner printers pass this
        // field to super(title, truncate).
        this.truncate = truncate;
        cPrinters.put(Event.TITLE, new PrettyPrinter(resources.getString(ResourceIds.titleLabel), truncate));
        cPrinters.put(Event.DESCRIPTION, new PrettyPrinter(resources.getString(ResourceIds.descriptionLabel), truncate));
        cPrinters.put(Event.EVENT_LOCATION, new PrettyPrinter(resources.getString(ResourceIds.locationLabel), truncate));
        cPrinters.put(Event.DTSTART, new DateMsPrinter(resources.getString(ResourceIds.startLabel)));
        cPrinters.put(Event.DTEND, new DateMsPrinter(resources.getString(ResourceIds.endLabel)));
        cPrinters.put(Event.STATUS, new StatusPrinter(resources.getString(ResourceIds.statusLabel), resources.getStringArray(AttrIds.statusValues)));
        cPrinters.put(Event.DURATION, new DurationPrinter(resources.getString(ResourceIds.durationLabel),
                resources.getStringArray(AttrIds.durationUnitsSingular),
                resources.getStringArray(AttrIds.durationUnitsPlural), truncate, true));
        cPrinters.put(Event.RDATE, new RandExDatePrinter(resources.getString(ResourceIds.rdateLabel)));
        cPrinters.put(Event.EXDATE, new RandExDatePrinter(resources.getString(ResourceIds.exdateLabel)));
        cPrinters.put(Event.RRULE, new PrettyPrinter(resources.getString(ResourceIds.rruleLabel), truncate));
        cPrinters.put(Event.EXRULE, new PrettyPrinter(resources.getString(ResourceIds.exruleLabel), truncate));
        cPrinters.put(Event.ORGANIZER, new OrganizerPrinter(resources.getString(ResourceIds.organizerLabel)));

        oldValue = resources.getString(ResourceIds.oldValueLabel);
        otherChangedValues = resources.getString(ResourceIds.otherChangedLabel);
    }

    public void append(StringBuilder sb, ContentValues values)
    {
        boolean firstElement = true;
        // Only the presence of the marker enables diff output; its value is never read.
        boolean changesMarked = values.containsKey("diff_marker");

        Set<String> diffKeys = null;
        if (changesMarked)
        {
            diffKeys = new HashSet<String>();
            // Collects every key starting with "diff" except the marker itself; keys shown next to
            // their column are removed below, leaving only the ones to list at the end.
            for (String key : values.keySet())
            {
                if (key != null && key.startsWith("diff") && !TextUtils.equals("diff_marker", key))
                {
                    diffKeys.add(key);
                }
            }
        }

        for (String key : ckeys)
        {
            if (values.containsKey(key) && cPrinters.containsKey(key))
            {
                // "<br>" goes only between printed columns, never before the first one.
                if (firstElement)
                {
                    firstElement = false;
                } else
                {
                    sb.append("<br>");
                }

                PrettyPrinter printer = cPrinters.get(key);
                printer.append(sb, values.get(key));

                if (changesMarked)
                {
                    String diffKey = EventImportProcessor.diffKey(key);
                    // The old value is printed with appendNoTitle so the label is not repeated,
                    // for example "<b>Title:</b> New" followed by the old-value label and "Old".
                    if (values.containsKey(diffKey))
                    {
                        sb.append(oldValue);
                        printer.appendNoTitle(sb, values.get(diffKey));
                        sb.append("</i></small>");
                        // Removing the key here keeps the same change from being listed again in
                        // the trailing section.
                        diffKeys.remove(diffKey);
                    }

                }
            }
        }

        // Lists diff keys whose column was not printed above. For example, "diff_x" with old "a"
        // and new "b" gives "x: a &rarr; b"; a missing side shows "-".
        if (changesMarked && diffKeys.size() > 0)
        {
            boolean firstDiff = true;

            sb.append("<br>");
            sb.append(this.otherChangedValues);
            sb.append("<br><small>");
            // Entries follow HashSet iteration order, so the trailing list has no fixed order;
            // entries after the first are separated by ", ".
            for (String key : diffKeys)
            {
                String strippedKey = EventImportProcessor.stripDiffPrefix(key);
                String oldVal = values.getAsString(key);
                String newVal = values.getAsString(EventImportProcessor.stripDiffPrefix(key));

                if (oldVal == null)
                {
                    oldVal = "-";
                }

                if (newVal == null)
                {
                    newVal = "-";
                }

                if (firstDiff)
                {
                    firstDiff = false;
                } else
                {
                    sb.append(", ");
                }
                sb.append(strippedKey);
                sb.append(": ");
                sb.append(oldVal);
                sb.append(" &rarr; ");
                sb.append(newVal);
            }
            sb.append("</small>");
        }

        // Appended after everything else, directly against the previous text.
        if (values.containsKey(CUSTOM_PROPERTY))
        {
            sb.append(values.getAsString(CUSTOM_PROPERTY));
        }
    }

    /**
     * Maps a numeric status of 0, 1 or 2 to the matching entry of the localized statusValues
     * array; any other number, or a value that is not a Number, falls back to plain string
     * conversion.
     */
    private class StatusPrinter extends PrettyPrinter
    {
        private String[] stati;

        public StatusPrinter(String title, String[] stati)
        {
            super(title, truncate);
            this.stati = stati;
        }

        @Override
        public String convert(Object value)
        {
            int stat = -1;

            if (value instanceof Number)
            {
                stat = ((Number) value).intValue();
            }

            if (stat <= 2 && stat >= 0)
            {
                return stati[stat];
            }

            return super.convert(value);
        }
    }

    /**
     * Removes "mailto:" and "MAILTO:" so only the address text remains, for example "MAILTO:x"
     * prints "x"; other casings such as "Mailto:" are left as they are. Null goes to the base
     * conversion, which yields "".
     */
    private class OrganizerPrinter extends PrettyPrinter
    {
        public OrganizerPrinter(String title)
        {
            super(title, truncate);
        }

        @Override
        public String convert(Object input)
        {

            String result;
            try
            {
                if (input != null)
                {
                    result = input.toString().replace("mailto:", "").replace("MAILTO:", "");
                } else
                {
                    return super.convert(input);
                }
            } catch (Exception e)
            {
                return super.convert(input);
            }

            return result;
        }

        /**
         * Caches converted text by the input's string form, so a repeated organizer is converted
         * only once.
         */
        @Override
        protected boolean useMapping()
        {
            return true;
        }
    }

    /**
     * Only Long millisecond values are formatted through printDateToLocalTime; an Integer or
     * String value is printed through the base toString conversion instead.
     */
    private class DateMsPrinter extends PrettyPrinter
    {
        public DateMsPrinter(String title)
        {
            super(title, truncate);
        }

        @Override
        public String convert(Object input)
        {

            String result;
            try
            {
                if (input instanceof Long)
                {
                    result = PrettyPrinter.printDateToLocalTime((Long) input);
                } else
                {
                    return super.convert(input);
                }
            } catch (Exception e)
            {
                return super.convert(input);
            }

            return result;
        }

        @Override
        protected boolean useMapping()
        {
            return true;
        }
    }

    /**
     * Formats comma-separated RDATE or EXDATE lists entry by entry and joins the results with ",
     * ".
     */
    private class RandExDatePrinter extends PrettyPrinter
    {
        public RandExDatePrinter(String title)
        {
            super(title, truncate);
        }

        @Override
        public String convert(Object input)
        {
            try
            {
                String[] dataList = input.toString().split(",");

                List<String> result = new ArrayList<String>(dataList.length);
                for (String rawData : dataList)
                {
                    // The last character of each entry is dropped before parsing with the
                    // VEventTools format; entries ending in "T000000Z" print as a date only, all
                    // others as date and time.
                    Date date = VEventTools.getDateFormat().parse(rawData.substring(0, rawData.length() - 1));

                    if (rawData.endsWith("T000000Z"))
                    {
                        result.add(AppConstants.dateFormat.format(date));
                    } else
                    {
                        result.add(AppConstants.dateTimeFormat.format(date));
                    }
                }

                return Joiner.on(", ").join(result);
            } catch (Exception e)
            {
                // DO NOTHING
            }

            // Reached when any entry fails to parse or the input is null; the partial list is
            // discarded and the whole value goes through the base conversion.
            return super.convert(input);
        }
    }
}
