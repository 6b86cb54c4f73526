/*
 * Exercises ExportProcessor directly, without any screen. Each call builds a fresh processor over
 * the app's resolver and the calendar found by id, then runs export with an optional cursor and an
 * optional document target. The summaries of the returned calendar's events go into a caller's
 * list, and the CountingProcessListener returned holds the outcome. Tests cover read-back
 * verification, an empty calendar and deleted events.
 */
package tk.beldavio.ical.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static tk.beldavio.ical.export.ExportFixture.*;

import android.app.Application;
import android.net.Uri;
import android.provider.CalendarContract;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.component.VEvent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.provider.proxy.BaseProvider;
import app.support.CalendarTools;
import tk.beldavio.ical.exceptions.NoEventsToExportException;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.ExportProcessor;
import tk.beldavio.ical.processor._export.ExportConfiguration;
import tk.beldavio.ical.host.Host;

/** The rules of the export step (ExportProcessor) that the export, archive and transfer runs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ExportRulesTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() {
        Host.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * A null cursor leaves the event query to the processor; a null target writes nothing, and
     * only the returned calendar is looked at.
     */
    private CountingProcessListener export(long calendarId, ExportProcessor.CursorProvider cursor, Uri target,
                                           ExportConfiguration configuration, List<String> titles) {
        CountingProcessListener listener = new CountingProcessListener();
        // A new processor per call, so nothing carries over from one export to the next.
        Calendar calendar = new ExportProcessor(app, BaseProvider.forResolver(app), CalendarTools.findCalendarById(app, calendarId),
                listener).export(cursor, target == null ? null : new CredentialInputAdapter(new Resource(target), null, null,
                CredentialInputAdapter.TYPE.DOCUMENT), false, false, configuration);
        for (Object event : calendar.getComponents(Component.VEVENT)) {
            titles.add(((VEvent) event).getSummary().getValue());
        }
        return listener;
    }

    @Test
    public void aTargetThatReadsBackOtherBytesThanWrittenFailsTheVerification() throws Exception {
        long calendarId = addCalendar("Work");
        addEvents(calendarId);
        File file = new File(storage.getRoot(), "work.ics");
        Uri document = Host.localDocument(file);

        // Reading back the honest document gives the written bytes, so verification passes.
        assertFalse(export(calendarId, null, document, new ExportConfiguration(0), new ArrayList<>()).getSuccess().isVerificationFailed());

        // Storage that hands back something else than it was given, say with one character changed.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(document, () -> {
            try {
                // Reads the bytes as the second export wrote them, at the moment the processor
                // opens the document to check it.
                byte[] stored = Files.readAllBytes(file.toPath());
                // Flips the lowest bit of the middle byte, e.g. an 'A' (0x41) becomes '@' (0x40),
                // so the read-back differs by one character.
                stored[stored.length / 2] ^= 1;
                return new ByteArrayInputStream(stored);
            } catch (java.io.IOException e) {
                // The supplier cannot throw a checked IOException, so it is wrapped.
                throw new IllegalStateException(e);
            }
        });
        assertTrue(export(calendarId, null, document, new ExportConfiguration(0), new ArrayList<>()).getSuccess().isVerificationFailed());
    }

    @Test
    public void anEmptyCalendarIsAnErrorUnlessEmptyIsAllowedAndThenNothingIsWritten() {
        long calendarId = addCalendar("Empty");
        File file = new File(storage.getRoot(), "empty.ics");
        Uri document = Host.localDocument(file);

        try {
            // With no events and the default configuration, export throws.
            export(calendarId, null, document, new ExportConfiguration(0), new ArrayList<>());
            fail("An empty calendar was exported");
        } catch (Exception expected) {
            // the error the result dialog shows (thrown unchecked by the processor)
            assertTrue(expected instanceof NoEventsToExportException);
        }
        // The failure comes before anything is written.
        assertFalse(file.exists());

        ExportConfiguration allowEmpty = new ExportConfiguration(0);
        // Allowing empty turns the error into an empty result, still with no file.
        allowEmpty.setIgnoreEmpty(true);
        List<String> titles = new ArrayList<>();
        export(calendarId, null, document, allowEmpty, titles);
        assertTrue(titles.isEmpty());
        assertFalse(file.exists());
    }

    @Test
    public void deletedEventsAreLeftOutAndExportedOnlyThroughTheirOwnCursorBehindTheLicenceCheck() {
        long calendarId = addCalendar("Work");
        addEvents(calendarId);
        // The user deleted the dentist appointment: the provider keeps the row, marked deleted.
        long dentist = addEvent(calendarId, "Cancelled dentist", NOW + 12 * DAY, NOW + 12 * DAY + 1800_000L, null, false);
        // Deleting through the resolver only marks the row, as the comment above says.
        app.getContentResolver().delete(android.content.ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, dentist), null, null);

        List<String> exported = new ArrayList<>();
        // The processor's own query skips the deleted row: the four fixture events come back in
        // start order, 30, 20 and 10 days back, then 10 days ahead.
        export(calendarId, null, null, new ExportConfiguration(0), exported);
        assertEquals(Arrays.asList(PAST_MEETING, PAST_HOLIDAY, PAST_WEEKLY, NEXT_DENTIST), exported);

        // The cursor ExportTask hands over once LicenseController.requireLicense has passed.
        List<String> deleted = new ArrayList<>();
        // Selects only rows marked deleted for this calendar, so the cancelled appointment is the
        // only event exported.
        export(calendarId, () -> app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null,
                "calendar_id = ? AND deleted = 1", new String[] {Long.toString(calendarId)}, "dtstart ASC"),
                null, new ExportConfiguration(0), deleted);
        assertEquals(Arrays.asList("Cancelled dentist"), deleted);
    }
}
