/*
 * Checks SettingsTransfer and CipherStreams without the UI, on the settings BackupFixture stores
 * before each test. backup() exports with the given flags into a byte array, and open() decrypts
 * one with PASSWORD and parses the JSON. keys() and set() compare top-level keys as sets, so their
 * order does not count. The tests cover the cipher's layout, an import with a wrong password and
 * which parts a partial export writes.
 */
package tk.beldavio.ical.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import app.backup.SettingsTransfer;

import crypto.CipherStreams;

import tk.beldavio.ical.exceptions.ExceptionToString;
import tk.beldavio.ical.exceptions.ResourceException;
import tk.beldavio.ical.license.LicenseFixture;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.icalimportexport.generic.R;

/** The rules the settings backup rests on: the cipher, a wrong password, what a partial backup holds. */
@RunWith(RobolectricTestRunner.class)
public class BackupRulesTest {

    private static final String PASSWORD = "backup42";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = LicenseFixture.newProcess();
        // Each test starts from a new process with two favourites, an import and an export
        // schedule, and a connect timeout of 30000.
        BackupFixture.storeSettings(app);
    }

    @Test
    public void cipherStreamsRoundTripWithASaltAndIvOfTheirOwn() throws Exception {
        byte[] plain = "{\"favorites\":[\"ftp://127.0.0.1/\"]}".getBytes(StandardCharsets.UTF_8);
        // Two encryptions of the same text let the test compare their headers.
        byte[] first = encrypt(plain);
        byte[] second = encrypt(plain);

        // 16 bytes salt, 16 bytes IV, then whole AES blocks.
        assertEquals(32 + 48, first.length);
        // The plain text is 34 bytes and pads to three 16-byte blocks, 48. The two 32-byte headers
        // differ, so each encryption draws its own salt and IV.
        assertFalse(Arrays.equals(Arrays.copyOf(first, 32), Arrays.copyOf(second, 32)));
        assertFalse(new String(first, StandardCharsets.ISO_8859_1).contains("favorites"));
        // Decrypting the second copy gives back the plain text, so the random header travels in
        // the output and needs no other input.
        try (InputStream in = CipherStreams.openDecryptingStream(PASSWORD, new ByteArrayInputStream(second))) {
            assertArrayEquals(plain, readAll(in));
        }
    }

    @Test
    public void wrongPasswordGivesTheDecryptionErrorAndKeepsWhatIsStored() throws Exception {
        File backup = folder.newFile("settings.bak");
        // The backup holds every part. Afterwards the store changes to one favourite and a 20000
        // timeout, so any import that wrote something would show.
        Files.write(backup.toPath(), backup(true, true, EnumSet.allOf(Schedule.TYPE.class)));
        PreferencesGen.getInstance(app).saveInputAdapters(new ArrayList<>(BackupFixture.favourites().subList(0, 1)));
        PreferencesGen.getInstance(app).setConnectTimeout(20000);
        String stored = BackupFixture.schedules(app) + " " + BackupFixture.preferences(app);

        try {
            SettingsTransfer.importSettings(app, Files.newInputStream(backup.toPath()),
                    BackupFixture.wrongPasswordFor(backup, PASSWORD), new SettingsTransfer.TransferStats());
            fail("imported with a wrong password");
        } catch (IOException e) {
            // ExceptionToString maps the IOException to the same error_decryption_failed text the
            // UI shows.
            assertEquals(app.getString(R.string.error_decryption_failed), ExceptionToString.getErrorMessage(e, app));
        }
        // Favourites, schedules and preferences are all unchanged, so the failure comes before
        // anything is stored.
        assertEquals(BackupFixture.favourites().subList(0, 1), PreferencesGen.getInstance(app).getInputAdapters());
        assertEquals(stored, BackupFixture.schedules(app) + " " + BackupFixture.preferences(app));
    }

    @Test
    public void partialBackupHoldsOnlyTheChosenParts() throws Exception {
        // Preferences plus import schedules only: just those two keys, the 30000 timeout, one
        // schedule of type IMPORT, and its calendar's display name carried inside it.
        JSONObject settingsAndImports = open(backup(true, false, EnumSet.of(Schedule.TYPE.IMPORT)));
        assertEquals(set("preferences", "schedules"), keys(settingsAndImports));
        assertEquals(30000, settingsAndImports.getJSONObject("preferences").getInt("connectTimeout"));
        JSONArray schedules = settingsAndImports.getJSONArray("schedules");
        assertEquals(1, schedules.length());
        assertEquals(Schedule.TYPE.IMPORT.ordinal(), schedules.getJSONObject(0).getInt("type"));
        assertEquals("Work", schedules.getJSONObject(0).getJSONObject("calendar").getString("displayName"));

        // Favourites alone give one key holding both stored favourites.
        JSONObject favourites = open(backup(false, true, Collections.emptySet()));
        assertEquals(set("favorites"), keys(favourites));
        assertEquals(2, favourites.getJSONArray("favorites").length());

        // CalDAV schedules travel as their accounts.
        new AccountHelper(app).createAccount("http://127.0.0.1:9/dav/", "anna", "secret", new ArrayList<>());
        // After one account is created, a CalDAV-only export carries one caldav entry.
        JSONObject caldav = open(backup(false, false, EnumSet.of(Schedule.TYPE.CALDAV)));
        assertEquals(set("caldav"), keys(caldav));
        assertEquals(1, caldav.getJSONArray("caldav").length());

        ByteArrayOutputStream nothing = new ByteArrayOutputStream();
        try {
            // No TRANSFER schedule is stored, so this export has nothing to write. It throws
            // ResourceException, and the stream stays empty, without even a header.
            SettingsTransfer.exportSettings(app, nothing, PASSWORD, new SettingsTransfer.TransferStats(), false, false,
                    EnumSet.of(Schedule.TYPE.TRANSFER));
            fail("exported nothing");
        } catch (ResourceException e) {
            assertEquals(0, nothing.size());
        }
    }

    private byte[] backup(boolean preferences, boolean favourites, Set<Schedule.TYPE> types) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SettingsTransfer.exportSettings(app, out, PASSWORD, new SettingsTransfer.TransferStats(), preferences, favourites, types);
        return out.toByteArray();
    }

    private static JSONObject open(byte[] backup) throws Exception {
        try (InputStream in = CipherStreams.openDecryptingStream(PASSWORD, new ByteArrayInputStream(backup))) {
            return new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        }
    }

    private static byte[] encrypt(byte[] plain) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (OutputStream cipher = CipherStreams.openEncryptingStream(PASSWORD, out)) {
            cipher.write(plain);
        }
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads 4096-byte chunks until read returns -1, since a decrypting stream's length is not
        // known ahead.
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static Set<String> keys(JSONObject object) {
        Set<String> keys = new HashSet<>();
        object.keys().forEachRemaining(keys::add);
        return keys;
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }
}
