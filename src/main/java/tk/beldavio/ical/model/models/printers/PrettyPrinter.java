/*
 * Base class for labelled value printers. append writes a bold title and then delegates to
 * appendNoTitle, which converts the value to text and truncates it. When a subclass enables
 * mapping, the result is cached per input string. Subclasses override convert for their own value
 * types and fall back to this class's conversion on failure.
 */
package tk.beldavio.ical.model.models.printers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.fortuna.ical4j.model.Property;

import app.ui2.AppConstants;

import tk.beldavio.ical.model.converter.VEventConverter;

public class PrettyPrinter
{
    protected Logger LOGGER = LoggerFactory.getLogger(PrettyPrinter.class.getName());

    /**
     * Limit in characters; zero or less turns truncation off.
     */
    private int truncate = -1;

    private String title;
    /**
     * Maps the input's string form to its final, already truncated text; used only when useMapping
     * returns true.
     */
    private Map<String, String> mapping = new HashMap<String, String>();

    public PrettyPrinter(String title, int truncate)
    {
        this.title = title;
        this.truncate = truncate;
    }

    public static String printDateToLocalTime(long datetime)
    {
        // Values that are whole multiples of AppConstants.oneDayMillis use the date-only format;
        // all others use the date-and-time format.
        if (datetime % AppConstants.oneDayMillis == 0)
        {
            return AppConstants.dateFormat.format(new Date(datetime));
        }

        return AppConstants.dateTimeFormat.format(new Date(datetime));
    }

    private String truncate(String value)
    {
        if (truncate > 0)
        {
            // For example, with truncate 10 a 14-character value becomes its first 10 characters
            // plus "...".
            if (value.length() > truncate)
            {
                return value.substring(0, truncate) + "...";
            }
        }

        return value;
    }

    public void append(StringBuilder sb, Object object)
    {
        sb.append("<b>");
        sb.append(title);
        sb.append(":</b> ");

        appendNoTitle(sb, object);
    }

    public void appendNoTitle(StringBuilder sb, Object object)
    {
        if (useMapping())
        {
            // With mapping on, a null object appends nothing; without mapping, convert turns null
            // into "".
            if (object != null)
            {
                if (mapping.containsKey(object.toString()))
                {
                    LOGGER.debug("Printer cache hit.");
                    sb.append(mapping.get(object.toString()));
                } else
                {
                    LOGGER.debug("Printer cache miss.");

                    String value = truncate(convert(object));
                    mapping.put(object.toString(), value);
                    sb.append(value);
                }
            }
        } else
        {
            sb.append(truncate(convert(object)));
        }
    }

    public String convert(Object property)
    {
        if (property instanceof Property)
        {
            try
            {
                // ical4j properties are decoded through VEventConverter; if that throws, the raw
                // property value is used.
                return VEventConverter.decodeString((Property) property);
            } catch (Exception e)
            {
                return ((Property) property).getValue();
            }
        } else if (property != null)
        {
            return property.toString();
        } else
        {
            return "";
        }
    }

    protected boolean useMapping()
    {
        return false;
    }
}
