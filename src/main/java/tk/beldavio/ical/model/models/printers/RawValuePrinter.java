/*
 * Writes an import status's source URL as a link and, when a raw value exists, appends that value
 * with newlines turned into "<br>", all inside one small block. If both the BEGIN:VEVENT and
 * END:VEVENT markers are found, only the body between them is kept.
 */
package tk.beldavio.ical.model.models.printers;

import net.fortuna.ical4j.model.component.VEvent;

import tk.beldavio.ical.processor.StatusContent;

public class RawValuePrinter
{
    public static void append(StringBuilder sb, StatusContent<VEvent> statusContent)
    {
        sb.append("<small><b>Url:</b> ");
        sb.append("<a href=\"" + statusContent.getUrl() + "\">" + statusContent.getUrl() + "</a>");

        if (statusContent.getRawValue() != null)
        {
            sb.append("<br>");
            RawValuePrinter.appendFormattedRawValue(sb, statusContent.getRawValue());
        }

        sb.append("</small>");
    }

    public static void appendExceptionLine(StringBuilder sb, StatusContent<VEvent> eventStatusContent, Exception e)
    {
    }

    private static void appendFormattedRawValue(StringBuilder sb, String rawValue)
    {
        if (rawValue != null)
        {
            rawValue = rawValue.replace("\n", "<br>");
        }

        // The whole converted text is appended when either marker is missing, when BEGIN:VEVENT
        // sits at index 0, or when nothing lies between the two markers.
        int start = rawValue.indexOf("BEGIN:VEVENT");
        if (start < 1)
        {
            sb.append(rawValue);
            return;
        }

        int end = rawValue.indexOf("END:VEVENT");
        if (end < 1 || end - 16 <= start)
        {
            sb.append(rawValue);
            return;
        }

        // 16 is the length of "BEGIN:VEVENT<br>"
        sb.append("\u2026<br>");
        // For example, "X<br>BEGIN:VEVENT<br>SUMMARY:A<br>END:VEVENT" gives start 5 and end 34, so
        // the text from index 21 to 34 is kept and the output is "…<br>SUMMARY:A<br>…".
        sb.append(rawValue.substring(start + 16, end));
        sb.append("\u2026");
    }
}
