package tk.beldavio.ical.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import androidx.core.content.FileProvider;

import calendar.manager.CalendarManager;
import crypto.EncryptionManager;
import stubs.calendar.CalendarProviderStub;
import stubs.license.RefusingLicenseServer;
import tk.beldavio.android.utils.logging.AndroidLogger;
import tk.beldavio.ical.licensing.LicenseController;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.services.detachedprocessing.DetachedProcessorService;
import tk.beldavio.ical.sync.SyncService;

/**
 * The host's part for the start and the tests: what the device gives the app (a calendar
 * provider, an ANDROID_ID, granted permissions, external storage, auto-sync switched on,
 * WorkManager's initialisation) and the licence server stand-in on 127.0.0.1.
 */
public final class Host {

    private static RefusingLicenseServer licenseServer;

    public static CalendarProviderStub calendars;

    private Host() {
    }

    /**
     * Sets the host up for one test, with the app's singletons as a new process has them:
     * Robolectric keeps static fields from one test to the next, while each test gets a fresh
     * application and data folder.
     */
    public static Application setUp() {
        Application app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(PreferencesGen.class, "prefs", null);
        ReflectionHelpers.setStaticField(Database.class, "db", null);
        ReflectionHelpers.setStaticField(LicenseController.class, "instance", null);
        ReflectionHelpers.setStaticField(EncryptionManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(CalendarManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        ReflectionHelpers.setStaticField(SyncService.class, "syncAdapter", null);
        SystemJobs.reset();
        AndroidLogger.closeWriter();
        ReflectionHelpers.setStaticField(AndroidLogger.class, "logFile", null);
        ReflectionHelpers.callInstanceMethod(app, "configureLogFiles");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c2e81d4b607");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // A device has its primary external storage and knows the app's own uid
        // (Environment.isExternalStorageManager asks both).
        ShadowEnvironment.addExternalDir("emulated/0");
        shadowOf(app.getPackageManager()).setPackagesForUid(android.os.Process.myUid(), app.getPackageName());
        ContentResolver.setMasterSyncAutomatically(true);
        calendars = CalendarProviderStub.register();
        Configuration config = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config,
                new WorkManagerTaskExecutor(config.getTaskExecutor())));
        startLicenseServer();
        return app;
    }

    private static synchronized void startLicenseServer() {
        if (licenseServer == null) {
            try {
                licenseServer = RefusingLicenseServer.start(RefusingLicenseServer.DEFAULT_PORT);
            } catch (java.net.BindException e) {
                // Another test JVM on this machine runs the same refusing stand-in on that port.
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A local calendar, written as its sync adapter writes it. */
    public static long addCalendar(String name, String timeZone) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.NAME, name);
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xff3366cc);
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, "local");
        values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, timeZone);
        Uri uri = calendars.insert(asSyncAdapter(CalendarContract.Calendars.CONTENT_URI), values);
        return Long.parseLong(uri.getLastPathSegment());
    }

    /** The URI as the sync adapter of the local account writes it (calendars are written so). */
    public static Uri asSyncAdapter(Uri uri) {
        return uri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "local")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL).build();
    }

    public static RefusingLicenseServer licenseServer() {
        return licenseServer;
    }

    /** Runs the main looper until the condition holds, letting background work go on; false on timeout. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /**
     * Runs the main looper, moving its clock on, and the services the app starts (the system's
     * part), while background threads work; false on timeout.
     */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        return idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            runStartedServices();
            return condition.getAsBoolean();
        }, timeoutMillis);
    }

    /** Runs as runUntil does, for the given time. */
    public static void runFor(long millis) {
        runUntil(() -> false, millis);
    }

    /** The system's part: a started DetachedProcessorService gets created and its start command. */
    public static void runStartedServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            if (DetachedProcessorService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(DetachedProcessorService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    /** Lets the main looper and background work run for the given time. */
    public static void idleFor(long millis) {
        idleUntil(() -> false, millis);
    }

    /** The showing dialog whose text holds one of the given texts, or null. */
    public static Dialog shownDialog(String... anyOf) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            String text = dialog.isShowing() ? dump(dialog.getWindow().getDecorView()) : "";
            for (String words : anyOf) {
                if (text.contains(words)) {
                    return dialog;
                }
            }
        }
        return null;
    }

    /** Waits, as runUntil does, for a dialog whose text holds one of the given texts; fails naming what shows. */
    public static Dialog awaitDialog(long timeoutMillis, String... anyOf) {
        runUntil(() -> shownDialog(anyOf) != null, timeoutMillis);
        Dialog dialog = shownDialog(anyOf);
        if (dialog == null) {
            StringBuilder shown = new StringBuilder();
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing()) {
                    shown.append(dump(d.getWindow().getDecorView()));
                }
            }
            throw new AssertionError("No dialog with " + Arrays.toString(anyOf) + "; showing:\n" + shown);
        }
        return dialog;
    }

    /** Presses the dialog's button, then runs for 300 ms. */
    public static void click(Dialog dialog, int button) {
        Button view = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button)
                : ((android.app.AlertDialog) dialog).getButton(button);
        view.performClick();
        runFor(300);
    }

    /** The dialog's message as shown. */
    public static String messageOf(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The device's local storage as the system file picker hands it out: a document Uri of the
     * external storage provider, read and written as a file in one folder.
     */
    public static Uri localDocument(File file) {
        Uri uri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:" + file.getName());
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        resolver.registerOutputStreamSupplier(uri, () -> {
            try {
                return new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        resolver.registerInputStreamSupplier(uri, () -> {
            try {
                return file.exists() ? new FileInputStream(file) : null;
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        return uri;
    }

    /** The view tree, one view a line, with ids and the texts shown. */
    public static String dump(View view) {
        StringBuilder out = new StringBuilder();
        dump(view, "", out);
        return out.toString();
    }

    private static void dump(View view, String indent, StringBuilder out) {
        out.append(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                out.append(" #").append(view.getId());
            }
        }
        if (view.getVisibility() != View.VISIBLE) {
            out.append(view.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
        }
        if (view instanceof android.widget.TextView) {
            CharSequence text = ((android.widget.TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.append(" \"").append(text.toString().replace('\n', ' ')).append('"');
            }
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent + "  ", out);
            }
        }
    }
}
