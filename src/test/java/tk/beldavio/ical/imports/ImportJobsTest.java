/*
 * Drives the import flows the way a user does, through the app's screens. Each test starts
 * StartActivity, either with a viewing intent or through the navigation drawer, and taps the
 * import controls. It then runs the DetachedProcessorService that the screen asked the system to
 * start, waits for the result dialog and reads the default calendar's events back by UID. setUp
 * provides the shared state: the application, a calendar made the default, and a copy of the
 * events file in the app's files dir. The steps must come in order (click, then runService, then
 * awaitResult), and each helper waits with Host.idleUntil because the screens load asynchronously.
 */
package tk.beldavio.ical.imports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.support.CalendarTools;
import app.provider.proxy.BaseProvider;
import tk.beldavio.ical.EventDisplayActivity;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.host.Host;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.InsertProcessor;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.services.detachedprocessing.DetachedProcessorService;
import tk.beldavio.icalimportexport.generic.R;

/**
 * The import jobs from where the user starts them on
 * src/test/resources/import/events.ics: three good events (one with a VTIMEZONE, attendees and a
 * reminder, a weekly one with a reminder, an all-day one) and one without DTSTART that the import
 * rejects. Rows are read back from the stand-in calendar provider.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportJobsTest {

    /**
     * Expected result of a full import, in the order uids() returns rows (by _id); the event
     * without DTSTART adds no UID.
     */
    private static final List<String> FILE_UIDS = List.of("meeting-1@test", "weekly-2@test", "holiday-3@test");

    private Application app;
    private long calendarId;
    private File file;
    /**
     * Set only by the HTTP test; tearDown relies on it staying null otherwise.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = Host.setUp();
        // The user's own local calendar, chosen as the working calendar; the about terms were accepted earlier.
        calendarId = ContentUris.parseId(new AndroidCalendar.Builder().name("mine").displayName("Mine").insert(app));
        // The screens import into this default calendar, which is why uids() can query calendarId
        // without the test ever picking a calendar.
        PreferencesGen.getInstance(app).setDefaultCalendarId(calendarId);
        PreferencesGen.getInstance(app).setAboutAccepted();
        file = new File(app.getFilesDir(), "events.ics");
        try (InputStream in = getClass().getResourceAsStream("/import/events.ics")) {
            // REPLACE_EXISTING keeps the copy from throwing FileAlreadyExistsException when the
            // file is already there.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @After
    public void tearDown() {
        // Tests without a server leave the field null; stop(0) closes at once and frees the port.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void openingAFileFromAnotherAppImportsItIntoTheChosenCalendar() {
        // A file Uri typed text/calendar, as another app sends when the user opens the file with
        // this one.
        StartActivity activity = start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/calendar"));

        click(activity, R.id.insert_import_button);
        runService();

        // Three good events succeed and the one without DTSTART fails, giving the counts in the
        // message.
        assertTrue(message(awaitResult()).contains("3 successful, 1 failed"));
        assertEquals(FILE_UIDS, uids());
    }

    @Test
    public void openingTextFromAnotherAppImportsIt() throws Exception {
        // The whole file as UTF-8 text in the "ics" extra, so no Uri reaches the app.
        String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        StartActivity activity = start(new Intent(Intent.ACTION_VIEW).putExtra("ics", text));

        click(activity, R.id.insert_import_button);
        runService();

        assertTrue(message(awaitResult()).contains("3 successful, 1 failed"));
        assertEquals(FILE_UIDS, uids());
    }

    @Test
    public void importScreenImportsAnHttpLink() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system choose a free port, read back from getAddress when the URL is
        // built; backlog 0 means the default backlog.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/events.ics", exchange -> {
            // Counted so the test can prove the import fetched the link rather than reading the
            // local file.
            requests.incrementAndGet();
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().add("Content-Type", "text/calendar");
            // Sending the exact body length as the content length makes the response fixed-length
            // instead of chunked.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        StartActivity activity = openImportScreen();

        selectType(activity, CredentialInputAdapter.TYPE.WEB);
        ((EditText) activity.findViewById(R.id.internet_url)).setText("http://127.0.0.1:" + server.getAddress().getPort() + "/events.ics");
        click(activity, R.id.favorite_import_button);
        click(activity, R.id.insert_import_button);
        runService();

        assertTrue(message(awaitResult()).contains("3 successful, 1 failed"));
        assertEquals(FILE_UIDS, uids());
        // Only checks that the server was reached; the number of fetches is not pinned.
        assertTrue(requests.get() > 0);
    }

    @Test
    public void previewListsTheEventsOfTheFile() {
        StartActivity activity = start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/calendar"));

        click(activity, R.id.insert_preview_button);
        // Preview opens another activity instead of starting a service; peek leaves it queued, so
        // getNextStartedActivity below still returns it.
        Host.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 10000);

        // Four rows: the preview lists every event in the file, including the one the import
        // rejects.
        assertEquals(4, eventList(shadowOf(app).getNextStartedActivity()).getAdapter().getCount());
        // Preview alone writes nothing to the calendar.
        assertEquals(List.of(), uids());
    }

    @Test
    public void removeImportedDeletesExactlyTheEventsOfTheFile() {
        // The calendar must already hold the file's three events before the screen removes them.
        importDirectly();
        // An event that is not in the file, with its own UID, which the removal must leave in
        // place; it lasts one hour (1718013600000 − 1718010000000 = 3600000 ms).
        ContentValues own = new ContentValues();
        own.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        own.put(CalendarContract.Events.TITLE, "Planning meeting");
        own.put(CalendarContract.Events.DTSTART, 1718010000000L);
        own.put(CalendarContract.Events.DTEND, 1718013600000L);
        own.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        own.put(CalendarContract.Events.UID_2445, "own-event");
        app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, own);
        StartActivity activity = start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/calendar"));

        // The one-click action asks for confirmation first; the positive button accepts it.
        click(activity, R.id.insert_one_click_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runService();

        assertTrue(message(awaitResult()).contains("3 successful"));
        // Only the event from outside the file survives, so the removal matched the events by the
        // file's UIDs.
        assertEquals(List.of("own-event"), uids());
    }

    @Test
    public void resultDetailsListTheImportedEvents() {
        StartActivity activity = openImportScreen();
        selectType(activity, CredentialInputAdapter.TYPE.DOCUMENT);
        click(activity, R.id.internet_browse);
        // The document picker hands back the file the user picked.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        click(activity, R.id.favorite_import_button);
        click(activity, R.id.insert_import_button);
        runService();

        awaitResult().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ListView list = eventList(shadowOf(app).getNextStartedActivity());
        // Four entries, as in the preview: the details also list the failed event.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(FILE_UIDS, uids());
    }

    /** Starts the app as Android does, and closes the notice that the licence server refused this device. */
    private StartActivity start(Intent intent) {
        // Setting the class name makes the intent explicit, as resolving a launcher or viewing
        // intent would.
        intent.setClassName(app, StartActivity.class.getName());
        StartActivity activity = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        // The licence dialog must appear before anything else can be tapped; the negative button
        // dismisses it.
        assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 10000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        return activity;
    }

    private StartActivity openImportScreen() {
        StartActivity activity = start(new Intent(Intent.ACTION_MAIN));
        // The appearance of this view is the sign that the main screen has finished loading and
        // the drawer menu can be used.
        Host.idleUntil(() -> activity.findViewById(R.id._actionFavImport) != null, 10000);
        ((NavigationView) activity.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.menuImport, 0);
        // The screen opens once the drawer has closed.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        return activity;
    }

    private static void selectType(Activity activity, CredentialInputAdapter.TYPE type) {
        Host.idleUntil(() -> activity.findViewById(R.id.internet_type) != null, 10000);
        Spinner spinner = activity.findViewById(R.id.internet_type);
        for (int i = 0; i < spinner.getCount(); i++) {
            // TYPE is an enum, so comparing by identity finds the spinner position holding that
            // constant.
            if (spinner.getItemAtPosition(i) == type) {
                spinner.setSelection(i);
            }
        }
        // Lets the selection listener run and swap in the fields for the chosen type.
        Host.idleFor(100);
    }

    /** Waits for the view (a screen may still be loading), then taps it. */
    private static void click(Activity activity, int id) {
        // A view can exist while still hidden during loading, so the wait requires it to be shown
        // as well as present.
        assertTrue(Host.idleUntil(() -> activity.findViewById(id) != null && activity.findViewById(id).isShown(), 10000));
        activity.findViewById(id).performClick();
        // Gives the work the click posts to the main looper time to run before the next step.
        Host.idleFor(200);
    }

    /** The system's part: runs the foreground service the screen started. */
    private void runService() {
        // Waits until the screen has asked for the service; getNextStartedService then consumes
        // that request.
        assertTrue(Host.idleUntil(() -> shadowOf(app).peekNextStartedService() != null, 10000));
        // Builds the service from the exact intent the app sent and calls onStartCommand with
        // flags 0 and start id 1, since the test framework does not start services on its own.
        Robolectric.buildService(DetachedProcessorService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    private static AlertDialog awaitResult() {
        // The latest dialog can still be the licence or confirmation dialog, so the wait also
        // requires a shown neutral button, which those two lack; the import gets a longer timeout
        // than the other waits.
        assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).isShown(), 20000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        // AlertDialog shows its message in the view with id android.R.id.message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Starts the EventDisplayActivity the app asked for and returns its list once loaded. */
    private static ListView eventList(Intent intent) {
        // Confirms the app asked for EventDisplayActivity before building that activity from the
        // intent.
        assertEquals(EventDisplayActivity.class.getName(), intent.getComponent().getClassName());
        Activity display = Robolectric.buildActivity(EventDisplayActivity.class, intent).setup().get();
        // The list's adapter is set only after loading, so the wait covers both the view and its
        // adapter.
        assertTrue(Host.idleUntil(() -> display.findViewById(R.id.H1) != null
                && ((ListView) display.findViewById(R.id.H1)).getAdapter() != null, 10000));
        return display.findViewById(R.id.H1);
    }

    /** Imports the file as the import task does, for the jobs that start from imported events. */
    private void importDirectly() {
        // Uses the same call path as the import task with default options; the listener's counts
        // are not needed here.
        new InsertProcessor(app, BaseProvider.forResolver(app), new CountingProcessListener()).importFromAdapter(
                CalendarTools.findCalendarById(app, calendarId),
                new CredentialInputAdapter(new Resource(Uri.fromFile(file)), null, null, CredentialInputAdapter.TYPE.DOCUMENT),
                null, new ImportConfiguration());
    }

    /** UIDs of the calendar's events that are not deleted, in insertion order. */
    private List<String> uids() {
        // Rows marked deleted are left out, so an event removed but not yet purged does not count.
        List<String> uids = new ArrayList<>();
        try (Cursor cursor = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[] {CalendarContract.Events.UID_2445}, "calendar_id = ? AND deleted = 0",
                new String[] {String.valueOf(calendarId)}, "_id")) {
            while (cursor.moveToNext()) {
                uids.add(cursor.getString(0));
            }
        }
        return uids;
    }
}
