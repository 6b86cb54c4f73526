package app.dates;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses the dates WebDAV servers send: ISO 8601 for creation dates, RFC 1123 for modification
 * dates, and a few older forms.
 */
public final class DateParser {

    private static final String[] FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "EEE, dd MMM yyyy HH:mm:ss zzz",
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "EEE MMM dd HH:mm:ss zzz yyyy",
            "EEEE, dd-MMM-yy HH:mm:ss zzz",
            "EEE MMM d HH:mm:ss yyyy"
    };

    private DateParser() {
    }

    /**
     * The date, or null when no known form matches. Times without a zone are read as UTC.
     */
    public static Date parse(String value) {
        if (value == null) {
            return null;
        }
        for (String format : FORMATS) {
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return parser.parse(value);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }
}
