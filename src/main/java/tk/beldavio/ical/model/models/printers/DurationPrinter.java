/*
 * Turns an iCalendar duration, given as an ical4j Duration property, a Dur or its text form, into
 * a readable phrase built from localized unit names. Units that overflow their range carry into
 * the next larger unit before printing. When conversion throws, a warning is logged and the base
 * text conversion is used instead.
 */
package tk.beldavio.ical.model.models.printers;

import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.property.Duration;

public class DurationPrinter extends PrettyPrinter
{
    /**
     * Unit names are indexed 0 weeks, 1 days, 2 hours, 3 minutes, 4 seconds, so both arrays need
     * at least five entries.
     */
    private String[] timesSingular;
    private String[] timesPlural;
    private boolean useMapping;

    public DurationPrinter(String title, String[] timesSingular, String[] timesPlural, int truncate, boolean useMapping)
    {
        super(title, truncate);
        this.timesSingular = timesSingular;
        this.timesPlural = timesPlural;
        this.useMapping = useMapping;
    }

    @Override
    public String convert(Object object)
    {
        try
        {
            Dur dur = null;

            if (object instanceof Duration)
            {
                dur = ((Duration) object).getDuration();
            } else if (object instanceof Dur)
            {
                dur = (Dur) object;
            } else
            {
                // Any other value is parsed from its string form; a null object throws here and
                // ends in the base conversion, which prints "".
                dur = new Dur(object.toString());
            }

            if (dur != null)
            {
                StringBuilder sb = new StringBuilder();

                int weeks = dur.getWeeks();
                int days = dur.getDays();
                int hours = dur.getHours();
                int minutes = dur.getMinutes();
                int seconds = dur.getSeconds();

                // Readjust output to use highest scale
                if (seconds > 59)
                {
                    minutes += seconds / 60;
                    seconds = seconds % 60;
                }

                // For example, 90 minutes becomes 1 hour and 30 minutes.
                if (minutes > 59)
                {
                    hours += minutes / 60;
                    minutes = minutes % 60;
                }

                if (hours > 23)
                {
                    days += hours / 24;
                    hours = hours % 24;
                }

                if (days > 6)
                {
                    weeks = days / 7;
                    days = days % 7;
                }

                appendTime(sb, weeks, 0);
                appendTime(sb, days, 1);
                appendTime(sb, hours, 2);
                appendTime(sb, minutes, 3);
                appendTime(sb, seconds, 4);

                // A zero duration prints "0 " followed by the plural name for seconds.
                if (sb.length() == 0)
                {
                    sb.append("0 " + timesPlural[4]);
                }

                // The sign is prefixed once to the whole phrase, for example "-2 days ".
                if (dur.isNegative())
                {
                    sb.insert(0, "-");
                }

                return sb.toString();
            }
        } catch (Exception e)
        {
            LOGGER.warn("Duration pretty printing failed.", e);
        }

        return super.convert(object);
    }

    /**
     * Zero values are skipped; 1 takes the singular name and larger values the plural. Each part
     * ends with a space, so the full text keeps a trailing space.
     */
    private void appendTime(StringBuilder sb, int value, int idx)
    {
        if (value > 0)
        {
            sb.append(value);
            sb.append(" ");

            String[] select = value > 1 ? timesPlural : timesSingular;

            sb.append(select[idx]);
            sb.append(" ");
        }
    }

    @Override
    protected boolean useMapping()
    {
        return useMapping;
    }
}
