/*
 * Static helpers that read and delete calendar rows through the Android content resolver and map
 * each row to an AndroidCalendar via retrieve(cursor). Lookups by id or by account return the
 * first matching row or null. loadCalendars builds the whole list first and then runs one event
 * query per calendar to fill in its entry count. Deletions notify CalendarManager after the
 * provider call, and every cursor opened here is closed in a finally block through
 * IoUtils.closeQuietly.
 */
package app.support;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import app.io.IoUtils;
import calendar.manager.CalendarManager;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.Event;

abstract public class CalendarTools {
    private final static Logger log = LoggerFactory.getLogger("tk.beldavio.ical.tools.CalendarTools");

    public static AndroidCalendar findCalendarById(Context context, long uid) {
        Cursor cursor = null;
        // The id is appended to the calendar content URI, so the query addresses one row and needs
        // no selection arguments.
        Uri uri = CalendarUris.appendId(AndroidCalendar.CONTENT_URI, uid);
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);

            // An empty result means no calendar has that id; only the first row is mapped.
            if (!cursor.moveToNext()) {
                return null;
            } else {
                return new AndroidCalendar().retrieve(cursor);
            }
        } finally {
            IoUtils.closeQuietly(cursor);
        }
    }

    public static AndroidCalendar findCalendarInList(long uid, List calendars) {
        // An id of 0 is treated as no calendar and skips the scan; otherwise the first entry whose
        // id equals uid is returned, or null.
        if (uid == 0) return null;


        for (AndroidCalendar calendar : (List<AndroidCalendar>) calendars) {
            if (calendar.getId() == uid) {
                return calendar;
            }
        }

        return null;
    }

    public static List loadAllCalendars(Context context) {

        // Passes true so the internal tag holder calendar is left out of the result.
        return loadCalendars(context, true);

    }

    public static int deleteCalendar(Context context, AndroidCalendar calendar) {
        int deleted = context.getContentResolver().delete(Uri.withAppendedPath(AndroidCalendar.CONTENT_URI, calendar.getIdAsString()), null, null);
        log.info("Calendar: {}, deleted -> {}", calendar.getDisplayName(), deleted);
        // Observers of the calendar content URI are told about the change before CalendarManager
        // is notified.
        context.getContentResolver().notifyChange(AndroidCalendar.CONTENT_URI, null);
        CalendarManager.notifyChanged(context);
        return deleted;
    }

    public static boolean deleteCalendarByAccount(Context context, String accountName, String accountType, String fullICalUrl) {
        // The sync adapter URI carries the account name and type, and the where clause also
        // requires the full iCal URI to match.
        Uri uri = CalendarUris.toSyncAdapterUri(AndroidCalendar.CONTENT_URI, accountName, accountType);

        String where = AndroidCalendar.ACCOUNT_NAME + " = ? AND " +
                AndroidCalendar.ACCOUNT_TYPE + " = ? AND " +
                AndroidCalendar.FULL_URI + " = ?";

        int numDeletes = context.getContentResolver().delete(uri, where, new String[]{accountName, accountType, fullICalUrl});
        // True when at least one row was deleted; CalendarManager is notified even when nothing
        // matched.
        boolean result = numDeletes > 0;
        CalendarManager.notifyChanged(context);
        return result;
    }

    public static AndroidCalendar findCalendarByAccount(Context context, String accountName, String accountType, String fullUri) {
        Uri uri = CalendarUris.toSyncAdapterUri(AndroidCalendar.CONTENT_URI, accountName, accountType);

        String where = AndroidCalendar.ACCOUNT_NAME + " = ? AND " +
                AndroidCalendar.ACCOUNT_TYPE + " = ? AND " +
                AndroidCalendar.FULL_URI + " = ?";
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null,
                    where, new String[]{accountName, accountType, fullUri}, null);

            // Duplicates for the same account and URI are only logged; the first row the cursor
            // returns is used.
            if (cursor.getCount() > 1) {
                log.warn("Multiple calendars have same account name...[{}]", accountName);
            }
            if (!cursor.moveToNext()) return null;


            return new AndroidCalendar().retrieve(cursor);

        } finally {
            IoUtils.closeQuietly(cursor);
        }
    }

    public static List loadCalendars(Context context, boolean excludeHolder) {
        ContentResolver resolver = context.getContentResolver();
        List calendars = new LinkedList();
        Cursor cursor = null;

        try {
            // Sorting by account type and then display name fixes the order of the returned list.
            cursor = resolver.query(AndroidCalendar.CONTENT_URI,
                    null, null, null, AndroidCalendar.ACCOUNT_TYPE + ", "
                    + AndroidCalendar.CALENDAR_DISPLAY_NAME);
            {
                log.debug("Found [{}] calendars.", cursor.getCount());

                while (cursor.moveToNext()) {
                    // Each row is mapped in its own try, so a row that fails to load is logged and
                    // skipped without aborting the rest.
                    try {
                        AndroidCalendar calendar = new AndroidCalendar();
                        calendar.retrieve(cursor);

                        // The internal tag holder calendar is skipped on request.
                        if (!excludeHolder || !TextUtils.equals(calendar.getName(),
                                "iCalImportExportTagHolderCalendarDontUseDontDelete")) {
                            calendars.add(calendar);
                        }
                    } catch (Exception e) {
                        log.error("Calendar could not be loaded.", e);
                    }
                }
            }
        } finally {
            IoUtils.closeQuietly(cursor);
        }

        // Runs after the calendar cursor is closed. The row count of each calendar's query for
        // events with DELETED = 0 becomes its entry count, e.g. 10 events with 2 marked deleted
        // give 8. A failing query is logged and sets no count.
        for (AndroidCalendar calendar : (List<AndroidCalendar>) calendars) {
            Cursor countCursor = null;
            try {
                countCursor = resolver.query(Event.CONTENT_URI, null,
                        Event.CALENDAR_ID + " = ? AND " + Event.DELETED + " = 0", new String[]{Long.toString(calendar.getId())
                        }, null);
                calendar.setEntryCount(countCursor.getCount());
            } catch (Exception e) {
                log.error("Calendar count could not be loaded.", e);
            } finally {
                IoUtils.closeQuietly(countCursor);
            }
        }

        return calendars;
    }
}
