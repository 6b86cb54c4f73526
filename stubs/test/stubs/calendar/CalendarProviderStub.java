/*
 * STAND-IN for the device's calendar provider (authority com.android.calendar), which Robolectric
 * does not have. A small SQLite-backed ContentProvider that the start and the tests register for
 * that authority. It keeps the provider rules the app relies on: calendars are written by sync
 * adapters only (CALLER_IS_SYNCADAPTER with the account as query parameters); an event change by
 * a normal caller sets DIRTY, and its delete only sets DELETED (and DIRTY) until a sync adapter
 * deletes the row; sync adapter queries with an account see that account's rows only; event rows
 * carry their calendar's columns; Instances expands recurring events in a time window.
 */
package stubs.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;

import net.fortuna.ical4j.model.DateList;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.parameter.Value;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CalendarProviderStub extends ContentProvider {

    public static final String AUTHORITY = CalendarContract.AUTHORITY;

    private static final String CALENDAR_COLUMNS = "account_name TEXT, account_type TEXT, _sync_id TEXT,"
            + " dirty INTEGER DEFAULT 0, mutators TEXT, name TEXT, calendar_displayName TEXT,"
            + " calendar_color INTEGER, calendar_color_index TEXT, calendar_access_level INTEGER DEFAULT 700,"
            + " visible INTEGER DEFAULT 1, sync_events INTEGER DEFAULT 1, calendar_location TEXT,"
            + " calendar_timezone TEXT, ownerAccount TEXT, isPrimary INTEGER, canOrganizerRespond INTEGER DEFAULT 1,"
            + " canModifyTimeZone INTEGER DEFAULT 1, canPartiallyUpdate INTEGER DEFAULT 0, maxReminders INTEGER DEFAULT 5,"
            + " allowedReminders TEXT DEFAULT '0,1', allowedAvailability TEXT DEFAULT '0,1', allowedAttendeeTypes TEXT DEFAULT '0,1,2',"
            + " deleted INTEGER DEFAULT 0, cal_sync1 TEXT, cal_sync2 TEXT, cal_sync3 TEXT, cal_sync4 TEXT, cal_sync5 TEXT,"
            + " cal_sync6 TEXT, cal_sync7 TEXT, cal_sync8 TEXT, cal_sync9 TEXT, cal_sync10 TEXT";
    private static final String EVENT_COLUMNS = "calendar_id INTEGER NOT NULL, title TEXT, description TEXT,"
            + " eventLocation TEXT, eventColor INTEGER, eventColor_index TEXT, eventStatus INTEGER, selfAttendeeStatus INTEGER DEFAULT 0,"
            + " dtstart INTEGER, dtend INTEGER, duration TEXT, eventTimezone TEXT, eventEndTimezone TEXT, allDay INTEGER DEFAULT 0,"
            + " accessLevel INTEGER DEFAULT 0, availability INTEGER DEFAULT 0, hasAlarm INTEGER DEFAULT 0,"
            + " hasExtendedProperties INTEGER DEFAULT 0, rrule TEXT, rdate TEXT, exrule TEXT, exdate TEXT, original_id INTEGER,"
            + " original_sync_id TEXT, originalInstanceTime INTEGER, originalAllDay INTEGER, lastDate INTEGER,"
            + " hasAttendeeData INTEGER DEFAULT 0, guestsCanModify INTEGER DEFAULT 0, guestsCanInviteOthers INTEGER DEFAULT 1,"
            + " guestsCanSeeGuests INTEGER DEFAULT 1, organizer TEXT, isOrganizer INTEGER, customAppPackage TEXT, customAppUri TEXT,"
            + " uid2445 TEXT, _sync_id TEXT, dirty INTEGER DEFAULT 0, mutators TEXT, deleted INTEGER DEFAULT 0, lastSynced INTEGER DEFAULT 0,"
            + " sync_data1 TEXT, sync_data2 TEXT, sync_data3 TEXT, sync_data4 TEXT, sync_data5 TEXT, sync_data6 TEXT,"
            + " sync_data7 TEXT, sync_data8 TEXT, sync_data9 TEXT, sync_data10 TEXT";

    private static final int CALENDARS = 1, CALENDAR_ID = 2, EVENTS = 3, EVENT_ID = 4, REMINDERS = 5, REMINDER_ID = 6,
            ATTENDEES = 7, ATTENDEE_ID = 8, PROPERTIES = 9, PROPERTY_ID = 10, INSTANCES = 11;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "calendars", CALENDARS);
        MATCHER.addURI(AUTHORITY, "calendars/#", CALENDAR_ID);
        MATCHER.addURI(AUTHORITY, "events", EVENTS);
        MATCHER.addURI(AUTHORITY, "events/#", EVENT_ID);
        MATCHER.addURI(AUTHORITY, "reminders", REMINDERS);
        MATCHER.addURI(AUTHORITY, "reminders/#", REMINDER_ID);
        MATCHER.addURI(AUTHORITY, "attendees", ATTENDEES);
        MATCHER.addURI(AUTHORITY, "attendees/#", ATTENDEE_ID);
        MATCHER.addURI(AUTHORITY, "extendedproperties", PROPERTIES);
        MATCHER.addURI(AUTHORITY, "extendedproperties/#", PROPERTY_ID);
        MATCHER.addURI(AUTHORITY, "instances/when/#/#", INSTANCES);
    }

    private SQLiteOpenHelper helper;

    /** Registers a fresh, empty provider for com.android.calendar in the running Robolectric app. */
    public static CalendarProviderStub register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        return Robolectric.buildContentProvider(CalendarProviderStub.class).create(info).get();
    }

    @Override
    public boolean onCreate() {
        // A null database name gives an in-memory SQLite database, so the rows last only as long
        // as this provider object, while the device's calendar provider keeps them in a file.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + CALENDAR_COLUMNS + ")");
                db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + EVENT_COLUMNS + ")");
                db.execSQL("CREATE TABLE Reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
                        + " minutes INTEGER DEFAULT -1, method INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE Attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
                        + " attendeeName TEXT, attendeeEmail TEXT, attendeeStatus INTEGER DEFAULT 0,"
                        + " attendeeRelationship INTEGER DEFAULT 0, attendeeType INTEGER DEFAULT 0,"
                        + " attendeeIdentity TEXT, attendeeIdNamespace TEXT)");
                db.execSQL("CREATE TABLE ExtendedProperties (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
                        + " name TEXT, value TEXT)");
                // Event rows carry their calendar's columns, as the real provider's Events view does.
                db.execSQL("CREATE VIEW view_events AS SELECT Events.*, Calendars.account_name AS account_name,"
                        + " Calendars.account_type AS account_type, Calendars.calendar_displayName AS calendar_displayName,"
                        + " Calendars.name AS name, Calendars.calendar_color AS calendar_color,"
                        + " Calendars.calendar_color AS displayColor, Calendars.calendar_access_level AS calendar_access_level,"
                        + " Calendars.ownerAccount AS ownerAccount, Calendars.visible AS visible,"
                        + " Calendars.sync_events AS sync_events, Calendars.calendar_timezone AS calendar_timezone,"
                        + " Calendars.cal_sync1 AS cal_sync1, Calendars.cal_sync2 AS cal_sync2, Calendars.cal_sync3 AS cal_sync3"
                        + " FROM Events JOIN Calendars ON Events.calendar_id = Calendars._id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static boolean isSyncAdapter(Uri uri) {
        return "true".equalsIgnoreCase(uri.getQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER));
    }

    private static String and(String selection, String clause) {
        return selection == null || selection.isEmpty() ? clause : "(" + selection + ") AND " + clause;
    }

    private static String[] plus(String[] args, String... more) {
        List<String> all = new ArrayList<>(args == null ? List.of() : Arrays.asList(args));
        all.addAll(Arrays.asList(more));
        return all.toArray(new String[0]);
    }

    /** A sync adapter that names its account sees and changes that account's rows only. */
    private static String[] accountScope(Uri uri) {
        String name = uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME);
        String type = uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE);
        return isSyncAdapter(uri) && name != null && type != null ? new String[] {name, type} : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        String[] account = accountScope(uri);
        String table;
        switch (MATCHER.match(uri)) {
            case CALENDAR_ID:
                selection = and(selection, "_id = ?");
                selectionArgs = plus(selectionArgs, uri.getLastPathSegment());
                // fall through
            case CALENDARS:
                table = "Calendars";
                break;
            case EVENT_ID:
                selection = and(selection, "_id = ?");
                selectionArgs = plus(selectionArgs, uri.getLastPathSegment());
                // fall through
            case EVENTS:
                table = "view_events";
                break;
            case REMINDER_ID:
            case ATTENDEE_ID:
            case PROPERTY_ID:
                selection = and(selection, "_id = ?");
                selectionArgs = plus(selectionArgs, uri.getLastPathSegment());
                // fall through
            case REMINDERS:
            case ATTENDEES:
            case PROPERTIES:
                table = table(uri);
                account = null;
                break;
            case INSTANCES:
                return instances(uri, projection, selection, selectionArgs);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (account != null) {
            selection = and(selection, "account_name = ? AND account_type = ?");
            selectionArgs = plus(selectionArgs, account);
        }
        Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return new CrossProcessCursor(cursor);
    }

    /** A cursor as another process's provider hands it over: column names are looked up ignoring case. */
    private static class CrossProcessCursor extends android.database.CursorWrapper {
        CrossProcessCursor(Cursor cursor) {
            super(cursor);
        }

        @Override
        public int getColumnIndex(String columnName) {
            String[] names = getColumnNames();
            for (int i = 0; i < names.length; i++) {
                if (names[i].equalsIgnoreCase(columnName)) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public int getColumnIndexOrThrow(String columnName) {
            int index = getColumnIndex(columnName);
            if (index < 0) {
                throw new IllegalArgumentException("column '" + columnName + "' does not exist");
            }
            return index;
        }
    }

    /** Instances between the two times of the URI: single events that overlap it, and each recurrence of a repeating one. */
    private Cursor instances(Uri uri, String[] projection, String selection, String[] selectionArgs) {
        List<String> segments = uri.getPathSegments();
        long begin = Long.parseLong(segments.get(2));
        long end = Long.parseLong(segments.get(3));
        String[] columns = projection != null ? projection
                : new String[] {CalendarContract.Instances._ID, CalendarContract.Instances.EVENT_ID,
                        CalendarContract.Instances.BEGIN, CalendarContract.Instances.END, CalendarContract.Instances.TITLE};
        MatrixCursor out = new MatrixCursor(columns);
        try (Cursor events = helper.getReadableDatabase().query("view_events", null, and(selection, "deleted = 0"),
                selectionArgs, null, null, "dtstart")) {
            long instanceId = 0;
            while (events.moveToNext()) {
                long start = events.getLong(events.getColumnIndexOrThrow("dtstart"));
                long length = eventLength(events, start);
                // Only rrule is read when expanding; rdate, exdate and exrule are ignored here,
                // whereas the device's calendar provider applies them when it builds instances.
                String rrule = events.getString(events.getColumnIndexOrThrow("rrule"));
                List<Long> starts = new ArrayList<>();
                if (rrule == null || rrule.isEmpty()) {
                    starts.add(start);
                } else {
                    // ical4j counts in whole seconds: the period ends a second later, the loop below keeps the exact window.
                    DateList dates = new Recur(rrule).getDates(new DateTime(start), new DateTime(Math.max(start, begin - length)),
                            new DateTime(end + 1000), Value.DATE_TIME);
                    for (Object date : dates) {
                        starts.add(((java.util.Date) date).getTime());
                    }
                }
                for (long instanceStart : starts) {
                    if (instanceStart >= end || instanceStart + Math.max(length, 1) <= begin) {
                        continue;
                    }
                    MatrixCursor.RowBuilder row = out.newRow();
                    for (String column : columns) {
                        switch (column) {
                            case CalendarContract.Instances._ID:
                                row.add(++instanceId);
                                break;
                            case CalendarContract.Instances.EVENT_ID:
                                row.add(events.getLong(events.getColumnIndexOrThrow("_id")));
                                break;
                            case CalendarContract.Instances.BEGIN:
                                row.add(instanceStart);
                                break;
                            case CalendarContract.Instances.END:
                                row.add(instanceStart + length);
                                break;
                            default:
                                int index = events.getColumnIndex(column);
                                row.add(index < 0 ? null : events.getString(index));
                        }
                    }
                }
            }
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(e);
        }
        return out;
    }

    private static long eventLength(Cursor event, long start) {
        int endIndex = event.getColumnIndexOrThrow("dtend");
        if (!event.isNull(endIndex)) {
            return event.getLong(endIndex) - start;
        }
        String duration = event.getString(event.getColumnIndexOrThrow("duration"));
        if (duration == null || duration.isEmpty()) {
            return 0;
        }
        return new net.fortuna.ical4j.model.Dur(duration).getTime(new java.util.Date(start)).getTime() - start;
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI in this stub, unlike the device's calendar provider, which
        // gives MIME types for its event and calendar URIs.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        boolean syncAdapter = isSyncAdapter(uri);
        values = new ContentValues(values);
        long id;
        switch (MATCHER.match(uri)) {
            case CALENDARS:
                String[] account = accountScope(uri);
                if (account == null) {
                    throw new IllegalArgumentException("Only sync adapters with an account may insert calendars: " + uri);
                }
                values.put(CalendarContract.Calendars.ACCOUNT_NAME, account[0]);
                values.put(CalendarContract.Calendars.ACCOUNT_TYPE, account[1]);
                id = db.insertOrThrow("Calendars", null, values);
                break;
            case EVENTS:
                if (!values.containsKey(CalendarContract.Events.CALENDAR_ID) || !values.containsKey(CalendarContract.Events.DTSTART)
                        || !values.containsKey(CalendarContract.Events.EVENT_TIMEZONE)) {
                    throw new IllegalArgumentException("Event values must include calendar_id, dtstart and eventTimezone");
                }
                if (!syncAdapter) {
                    values.put(CalendarContract.Events.DIRTY, 1);
                }
                id = db.insertOrThrow("Events", null, values);
                break;
            case REMINDERS:
                id = insertChild(db, "Reminders", values, syncAdapter, CalendarContract.Events.HAS_ALARM);
                break;
            case ATTENDEES:
                id = insertChild(db, "Attendees", values, syncAdapter, CalendarContract.Events.HAS_ATTENDEE_DATA);
                break;
            case PROPERTIES:
                if (!syncAdapter) {
                    throw new IllegalArgumentException("Only sync adapters may write extended properties");
                }
                id = insertChild(db, "ExtendedProperties", values, true, CalendarContract.Events.HAS_EXTENDED_PROPERTIES);
                break;
            default:
                throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        changed(uri, syncAdapter);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    private long insertChild(SQLiteDatabase db, String table, ContentValues values, boolean syncAdapter, String flag) {
        long id = db.insertOrThrow(table, null, values);
        ContentValues event = new ContentValues();
        event.put(flag, 1);
        if (!syncAdapter) {
            event.put(CalendarContract.Events.DIRTY, 1);
        }
        db.update("Events", event, "_id = ?", new String[] {values.getAsString("event_id")});
        return id;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        boolean syncAdapter = isSyncAdapter(uri);
        String table = table(uri);
        if (uri.getPathSegments().size() > 1) {
            selection = and(selection, "_id = ?");
            selectionArgs = plus(selectionArgs, uri.getLastPathSegment());
        }
        values = new ContentValues(values);
        if (table.equals("Events") && !syncAdapter) {
            values.put(CalendarContract.Events.DIRTY, 1);
        }
        selection = scopeToAccount(uri, table, selection);
        selectionArgs = scopeArgs(uri, table, selectionArgs);
        int count = db.update(table, values, selection, selectionArgs);
        changed(uri, syncAdapter);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        boolean syncAdapter = isSyncAdapter(uri);
        String table = table(uri);
        if (uri.getPathSegments().size() > 1) {
            selection = and(selection, "_id = ?");
            selectionArgs = plus(selectionArgs, uri.getLastPathSegment());
        }
        selection = scopeToAccount(uri, table, selection);
        selectionArgs = scopeArgs(uri, table, selectionArgs);
        int count;
        if (table.equals("Events") && !syncAdapter) {
            ContentValues deleted = new ContentValues();
            deleted.put(CalendarContract.Events.DELETED, 1);
            deleted.put(CalendarContract.Events.DIRTY, 1);
            count = db.update(table, deleted, selection, selectionArgs);
        } else if (table.equals("Events") || table.equals("Calendars")) {
            String key = table.equals("Events") ? "_id" : "calendar_id";
            List<String> ids = new ArrayList<>();
            try (Cursor rows = db.query(table, new String[] {"_id"}, selection, selectionArgs, null, null, null)) {
                while (rows.moveToNext()) {
                    ids.add(rows.getString(0));
                }
            }
            for (String id : ids) {
                if (table.equals("Calendars")) {
                    db.delete("Events", "calendar_id = ?", new String[] {id});
                }
                db.delete(table, "_id = ?", new String[] {id});
            }
            db.execSQL("DELETE FROM Reminders WHERE event_id NOT IN (SELECT _id FROM Events)");
            db.execSQL("DELETE FROM Attendees WHERE event_id NOT IN (SELECT _id FROM Events)");
            db.execSQL("DELETE FROM ExtendedProperties WHERE event_id NOT IN (SELECT _id FROM Events)");
            count = ids.size();
        } else {
            count = db.delete(table, selection, selectionArgs);
        }
        changed(uri, syncAdapter);
        return count;
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CALENDARS:
            case CALENDAR_ID:
                return "Calendars";
            case EVENTS:
            case EVENT_ID:
                return "Events";
            case REMINDERS:
            case REMINDER_ID:
                return "Reminders";
            case ATTENDEES:
            case ATTENDEE_ID:
                return "Attendees";
            case PROPERTIES:
            case PROPERTY_ID:
                return "ExtendedProperties";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static String scopeToAccount(Uri uri, String table, String selection) {
        if (accountScope(uri) == null) {
            return selection;
        }
        if (table.equals("Calendars")) {
            return and(selection, "account_name = ? AND account_type = ?");
        }
        return table.equals("Events") ? and(selection,
                "calendar_id IN (SELECT _id FROM Calendars WHERE account_name = ? AND account_type = ?)") : selection;
    }

    private static String[] scopeArgs(Uri uri, String table, String[] args) {
        String[] account = accountScope(uri);
        return account == null || !(table.equals("Calendars") || table.equals("Events")) ? args : plus(args, account);
    }

    /** Observers hear of every change; a change by a normal caller is also broadcast as PROVIDER_CHANGED, as the system does. */
    private void changed(Uri uri, boolean syncAdapter) {
        getContext().getContentResolver().notifyChange(uri, null, !syncAdapter);
        if (!syncAdapter) {
            getContext().sendBroadcast(new Intent(Intent.ACTION_PROVIDER_CHANGED, CalendarContract.CONTENT_URI));
        }
    }
}
