/*
 * Checks the import rules by feeding calendar text straight to InsertProcessor, without any
 * screens, with each case in a fresh calendar. importInto writes the text to a temporary file and
 * imports it as a DOCUMENT source with a chosen ImportConfiguration. ics and event(uid, …) build
 * that text line by line. event(calendar, uid) then fetches exactly one stored row, and rows joins
 * reminder or attendee rows into strings. setUp sets the default time zone to Europe/Berlin so
 * that floating times have a known zone, and tearDown restores the previous zone so that later
 * tests see it unchanged.
 */
package tk.beldavio.ical.imports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.CalendarContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import app.provider.proxy.BaseProvider;
import app.support.CalendarTools;
import tk.beldavio.ical.exceptions.missingproperty.DtStartMissing;
import tk.beldavio.ical.host.Host;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.InsertProcessor;
import tk.beldavio.ical.processor.ProcessListener.OPERATION;
import tk.beldavio.ical.processor.ProcessListener.STATE;
import tk.beldavio.ical.processor.ProcessListener.TYPE;
import tk.beldavio.ical.processor.StatusObject;
import tk.beldavio.ical.processor._import.ImportConfiguration;

/**
 * The rules the import rests on, through InsertProcessor as the import task calls it, with rows
 * read back from the stand-in calendar provider: time zones, all-day events, reminders,
 * attendees, matching by UID, and the error path of an event without DTSTART.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportRulesTest {

    /**
     * Milliseconds in one hour.
     */
    private static final long HOUR = 3600000L;

    private Application app;
    private TimeZone deviceZone;

    @Before
    public void setUp() {
        app = Host.setUp();
        // The previous default is saved before it is replaced so that tearDown can put it back.
        deviceZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(deviceZone);
    }

    @Test
    public void timesAreReadInTheirOwnZone() throws Exception {
        // The file's events and three extra ones go into one calendar; their UIDs all differ, so
        // no update takes place.
        long calendar = newCalendar();
        importInto(calendar, fileText(), new ImportConfiguration());
        // One time zone defined inline (+05:30 all year), one zone ID with no VTIMEZONE block, and
        // one floating time with no TZID at all.
        importInto(calendar, ics(
                "BEGIN:VTIMEZONE", "TZID:Custom Zone", "BEGIN:STANDARD", "TZOFFSETFROM:+0530", "TZOFFSETTO:+0530",
                "DTSTART:19700101T000000", "END:STANDARD", "END:VTIMEZONE",
                event("tz-custom", "DTSTART;TZID=Custom Zone:20240110T100000", "DTEND;TZID=Custom Zone:20240110T110000"),
                event("tz-known", "DTSTART;TZID=America/New_York:20240110T100000", "DURATION:PT1H"),
                event("tz-floating", "DTSTART:20240110T100000", "DTEND:20240110T110000")), new ImportConfiguration());

        ContentValues berlin = event(calendar, "meeting-1@test");
        // CEST is UTC+2, so the stored instant is 08:00 UTC, and the zone name is kept with the
        // event.
        assertEquals(1718006400000L, (long) berlin.getAsLong("dtstart")); // 10:00 CEST
        assertEquals("Europe/Berlin", berlin.getAsString("eventTimezone"));
        assertEquals(1717398000000L, (long) event(calendar, "weekly-2@test").getAsLong("dtstart")); // 07:00 UTC
        ContentValues custom = event(calendar, "tz-custom");
        // 10:00 at +05:30 is 04:30 UTC, taken from the file's own zone definition.
        assertEquals(1704861000000L, (long) custom.getAsLong("dtstart")); // 10:00 +05:30
        // 5 h 30 min = 19800000 ms; only the offset of the stored zone is checked, because the
        // custom TZID is not a known zone ID.
        assertEquals(5 * HOUR + HOUR / 2, TimeZone.getTimeZone(custom.getAsString("eventTimezone")).getRawOffset());
        ContentValues known = event(calendar, "tz-known");
        assertEquals(1704898800000L, (long) known.getAsLong("dtstart")); // 10:00 EST
        // DURATION:PT1H gives dtend = dtstart + 3600000.
        assertEquals(1704898800000L + HOUR, (long) known.getAsLong("dtend"));
        // A floating time is read in the default zone, Berlin from setUp, which is UTC+1 in
        // January: 10:00 becomes 09:00 UTC.
        assertEquals(1704877200000L, (long) event(calendar, "tz-floating").getAsLong("dtstart")); // 10:00 on the device, CET
    }

    @Test
    public void allDayEventsAreWholeUtcDays() throws Exception {
        // A floating midnight-to-midnight event, and a DATE value with no DTEND.
        String midnight = event("midnight", "DTSTART:20240120T000000", "DTEND:20240121T000000");
        String dateOnly = event("date-only", "DTSTART;VALUE=DATE:20240125");
        long fixed = newCalendar();
        long plain = newCalendar();

        // Only the fixed calendar gets setFixT000000ToAllDay, so the same midnight event can be
        // compared with and without it.
        importInto(fixed, ics(midnight, dateOnly), new ImportConfiguration().setFixT000000ToAllDay(true));
        importInto(plain, ics(midnight), new ImportConfiguration());

        ContentValues day = event(fixed, "date-only");
        assertEquals(1, (int) day.getAsInteger("allDay"));
        assertEquals(1706140800000L, (long) day.getAsLong("dtstart")); // 2024-01-25T00:00Z
        // A date with no end becomes exactly one day long.
        assertEquals(1706140800000L + 24 * HOUR, (long) day.getAsLong("dtend"));
        // Stored in UTC whatever the Berlin default, so the date does not shift on devices in
        // other zones.
        assertEquals("UTC", day.getAsString("eventTimezone"));
        ContentValues fixedMidnight = event(fixed, "midnight");
        assertEquals(1, (int) fixedMidnight.getAsInteger("allDay"));
        // The date is kept, not the Berlin instant: floating midnight in Berlin would be 23:00 UTC
        // on the 19th, but the row holds 00:00 UTC on the 20th.
        assertEquals(1705708800000L, (long) fixedMidnight.getAsLong("dtstart")); // 2024-01-20T00:00Z
        // Without the option, the same event stays a timed event.
        assertEquals(0, (int) event(plain, "midnight").getAsInteger("allDay"));
    }

    @Test
    public void remindersFollowTheAlarmsAndTheOptions() throws Exception {
        // The timed event has two alarms (one day and 15 minutes before); the all-day event has
        // one (10 minutes before).
        String ics = ics(
                event("timed", "DTSTART:20240110T100000Z", "DTEND:20240110T110000Z",
                        "BEGIN:VALARM", "ACTION:DISPLAY", "DESCRIPTION:x", "TRIGGER:-P1D", "END:VALARM",
                        "BEGIN:VALARM", "ACTION:DISPLAY", "DESCRIPTION:x", "TRIGGER:-PT15M", "END:VALARM"),
                event("day", "DTSTART;VALUE=DATE:20240111",
                        "BEGIN:VALARM", "ACTION:DISPLAY", "DESCRIPTION:x", "TRIGGER:-PT10M", "END:VALARM"));
        long all = newCalendar();
        long skipAllDay = newCalendar();
        long skipAll = newCalendar();

        importInto(all, ics, new ImportConfiguration());
        importInto(skipAllDay, ics, new ImportConfiguration().setSkipRemindersAllDay(true));
        importInto(skipAll, ics, new ImportConfiguration().setSkipReminders(true));

        // -P1D becomes 1440 minutes; rows are ordered by minutes, so 15 comes first. Method 1 is
        // Reminders.METHOD_ALERT.
        assertEquals(List.of("15/1", "1440/1"), reminders(event(all, "timed")));
        assertEquals(List.of("10/1"), reminders(event(all, "day")));
        // Skipping reminders on all-day events leaves the timed event's reminders alone.
        assertEquals(2, reminders(event(skipAllDay, "timed")).size());
        assertEquals(List.of(), reminders(event(skipAllDay, "day")));
        // With setSkipReminders, even the timed event gets no reminders.
        assertEquals(List.of(), reminders(event(skipAll, "timed")));
    }

    @Test
    public void attendeesAreImportedWhenAskedAndTheOrganizerCanBeDropped() throws Exception {
        long without = newCalendar();
        long with = newCalendar();

        // The calendar without attendees also drops the organizer, while the one with attendees
        // keeps it.
        importInto(without, fileText(), new ImportConfiguration().setDiscardOrganizer(true));
        importInto(with, fileText(), new ImportConfiguration().setUseAttendees(true));

        ContentValues meeting = event(with, "meeting-1@test");
        assertEquals("anna@example.org", meeting.getAsString("organizer"));
        // name, e-mail, status (accepted, tentative) and type (required, optional)
        assertEquals(List.of("Bert bert@example.org 1 1", "Cora cora@example.org 4 2"), attendees(meeting));
        ContentValues plain = event(without, "meeting-1@test");
        // Attendees are left out unless setUseAttendees asks for them.
        assertEquals(List.of(), attendees(plain));
        assertNull(plain.getAsString("organizer"));
    }

    @Test
    public void importingAgainUpdatesTheEventsWithTheSameUid() throws Exception {
        long calendar = newCalendar();
        importInto(calendar, fileText(), new ImportConfiguration());
        // The row id is kept so the test can show the row was updated in place rather than
        // replaced.
        long meetingId = event(calendar, "meeting-1@test").getAsLong("_id");

        // Only the summary differs, so the UIDs must match the existing rows.
        CountingProcessListener again = importInto(calendar, fileText().replace("SUMMARY:Planning meeting", "SUMMARY:Planning moved"),
                new ImportConfiguration());

        // Three rows, not six: each UID matched an existing event.
        assertEquals(3, count(calendar));
        ContentValues meeting = event(calendar, "meeting-1@test");
        assertEquals(meetingId, (long) meeting.getAsLong("_id"));
        assertEquals("Planning moved", meeting.getAsString("title"));
        // The changed event counts as one update, and none of the re-imported events counts as an
        // insert.
        assertEquals(1, again.getSuccess().getProgress(TYPE.EVENT, OPERATION.UPDATE, STATE.SUCCESS));
        assertEquals(0, again.getSuccess().getProgress(TYPE.EVENT, OPERATION.INSERT, STATE.SUCCESS));
    }

    @Test
    public void anEventWithoutStartIsReportedAndTheOthersAreImported() throws Exception {
        long calendar = newCalendar();

        CountingProcessListener result = importInto(calendar, fileText(), new ImportConfiguration());

        assertEquals(3, result.getSuccess().getProgress(TYPE.EVENT, OPERATION.INSERT, STATE.SUCCESS));
        assertEquals(1, result.getSuccess().getProgress(TYPE.EVENT, OPERATION.INSERT, STATE.FAILED));
        List<Exception> failures = new ArrayList<>();
        // getEvents returns plain Objects; each one is a StatusObject carrying its state and, on
        // failure, its exception.
        for (Object item : result.getEvents()) {
            StatusObject status = (StatusObject) item;
            if (status.getState() == STATE.FAILED) {
                failures.add(status.getException());
            }
        }
        assertEquals(1, failures.size());
        // The failure is reported with the exception type that names the missing property.
        assertTrue(failures.get(0) instanceof DtStartMissing);
        // The failed event does not stop the others from being stored.
        assertEquals(3, count(calendar));
    }

    private long newCalendar() {
        // Each call adds a new calendar with the same name, so cases in one test stay apart by
        // their ids.
        return ContentUris.parseId(new AndroidCalendar.Builder().name("c").displayName("C").insert(app));
    }

    /** Imports the text from a file, as the import task does for a file source. */
    private CountingProcessListener importInto(long calendar, String text, ImportConfiguration config) throws Exception {
        // createTempFile gives a new name on each call, so several imports in one test never
        // overwrite each other's file.
        File file = File.createTempFile("import", ".ics", app.getFilesDir());
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        CountingProcessListener listener = new CountingProcessListener();
        new InsertProcessor(app, BaseProvider.forResolver(app), listener).importFromAdapter(CalendarTools.findCalendarById(app, calendar),
                new CredentialInputAdapter(new Resource(Uri.fromFile(file)), null, null, CredentialInputAdapter.TYPE.DOCUMENT), null, config);
        return listener;
    }

    private String fileText() throws Exception {
        // The file text itself, for tests that edit it before importing.
        return new String(getClass().getResourceAsStream("/import/events.ics").readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String ics(String... parts) {
        // iCalendar lines end in CRLF; these header lines are the minimum that wraps the given
        // parts.
        StringBuilder text = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//Test//EN\r\n");
        for (String part : parts) {
            // Parts built by event() already end in CRLF and get none added; single lines such as
            // "BEGIN:VTIMEZONE" get one.
            text.append(part).append(part.endsWith("\n") ? "" : "\r\n");
        }
        return text.append("END:VCALENDAR\r\n").toString();
    }

    private static String event(String uid, String... lines) {
        // SUMMARY reuses the UID so that every built event has a title.
        StringBuilder text = new StringBuilder("BEGIN:VEVENT\r\nUID:" + uid + "\r\nDTSTAMP:20240101T000000Z\r\nSUMMARY:" + uid + "\r\n");
        for (String line : lines) {
            text.append(line).append("\r\n");
        }
        return text.append("END:VEVENT\r\n").toString();
    }

    private ContentValues event(long calendar, String uid) {
        try (Cursor cursor = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null,
                "calendar_id = ? AND uid2445 = ? AND deleted = 0", new String[] {String.valueOf(calendar), uid}, null)) {
            // Fails with the UID as the message when there is not exactly one live row, for
            // example a duplicate after re-import.
            assertEquals(uid, 1, cursor.getCount());
            cursor.moveToFirst();
            ContentValues values = new ContentValues();
            // Copies every column, so callers read provider column names such as "dtstart" or
            // "eventTimezone".
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            return values;
        }
    }

    private int count(long calendar) {
        try (Cursor cursor = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null,
                "calendar_id = ? AND deleted = 0", new String[] {String.valueOf(calendar)}, null)) {
            return cursor.getCount();
        }
    }

    /** "minutes/method" of the event's reminders, fewest minutes first. */
    private List<String> reminders(ContentValues event) {
        // SQLite's || joins minutes and method into one string per reminder, for example "15/1".
        return rows(CalendarContract.Reminders.CONTENT_URI, event, "minutes || '/' || method", "minutes");
    }

    private List<String> attendees(ContentValues event) {
        return rows(CalendarContract.Attendees.CONTENT_URI, event,
                "attendeeName || ' ' || attendeeEmail || ' ' || attendeeStatus || ' ' || attendeeType", "attendeeEmail");
    }

    private List<String> rows(Uri uri, ContentValues event, String column, String order) {
        List<String> rows = new ArrayList<>();
        // Matches child rows to the event's _id, passed as a string argument.
        try (Cursor cursor = app.getContentResolver().query(uri, new String[] {column}, "event_id = ?",
                new String[] {event.getAsString("_id")}, order)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0));
            }
        }
        return rows;
    }
}
