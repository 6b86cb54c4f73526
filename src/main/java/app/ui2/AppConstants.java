package app.ui2;

import android.os.Build;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import net.fortuna.ical4j.util.TimeZones;

import app.calendar.create.CalDavConnectFragment;
import app.resources.ClassRef;

import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.licensing.AppType;
import tk.beldavio.ical.sync.SyncerReportActivity;

public abstract class AppConstants
{
    /**
     * Matching uses case-sensitive endsWith, so both ".icalendar" and ".iCalendar" are listed.
     * ".ICS" does not match.
     */
    public static final List calendarExtensions = Arrays.asList(".ics", ".ical", ".iCalendar", ".icalendar", ".vcs", ".iCal");
    
    /**
     * SimpleDateFormat instances are not thread-safe. These shared ones must not be used from
     * several threads at once.
     */
    public final static SimpleDateFormat shortDateTimeFormat = new SimpleDateFormat(
            "dd.MM HH:mm");

    public final static SimpleDateFormat dateTimeZoneFormat = new SimpleDateFormat(
            "dd.MM.yyyy HH:mm:ssZ");

    public final static SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
            "dd.MM.yyyy HH:mm");

    public final static SimpleDateFormat dateFormat = new SimpleDateFormat(
            "dd.MM.yyyy");
    
    public final static SimpleDateFormat fileTimestampFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    /**
     * The license controller's own instance of the same pattern: it formats and parses on its
     * check thread, so it does not share fileTimestampFormat.
     */
    public final static SimpleDateFormat FILE_TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    public static AppType.TYPE APP_TYPE;
    
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. This still fits in the int product before widening to
     * long.
     */
    public static long oneDayMillis = 1000 * 60 * 60 * 24;

    public static long twoDaysMillis = oneDayMillis * 2;

    /**
     * A stored first license check spares new checks for this long; after it every check asks the
     * checker again.
     */
    public static long LICENSE_CHECK_INTERVAL_MILLIS = oneDayMillis;

    /**
     * A PREMIUM result this long after the first license check stores the golden license.
     */
    public static long GOLDEN_LICENSE_DELAY_MILLIS = twoDaysMillis;

    public final static char[] keyChars = "KEY_PLACEHOLDER".toCharArray();

    static
    {
        // Only dateFormat uses UTC. The other formats keep the default time zone.
        dateFormat.setTimeZone(TimeZones.getUtcTimeZone());
    }
    
    public static boolean hasNewApi = android.os.Build.VERSION.SDK_INT > 14;
    
    public static String localAuthority = "com.example.icalimportexport.local";
    
    public static Class startActivityClass = StartActivity.class;
    public static Class syncReportClass = SyncerReportActivity.class;
    public static Class launcherClass = StartActivity.class;
    public static Class serviceClass = CalDavConnectFragment.class;
    public static Class LAUNCH_CLASS = ClassRef.nullClass;

    /**
     * CalDAV accounts are part of this app, so settings backups carry them.
     */
    public static boolean caldavSupported = true;
    
    public static boolean hasCalendarExtension(String filename)
    {
        // Null or empty names return false.
        if ( TextUtils.isEmpty(filename) )
        {
            return false;
        }
        for (String ext : (List<String>) AppConstants.calendarExtensions)
        {
            if ( filename.endsWith(ext) )
            {
                return true;
            }
        }
        return false;
    }
}
