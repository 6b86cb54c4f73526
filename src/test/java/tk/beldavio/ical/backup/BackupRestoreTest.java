/*
 * Runs a settings backup and restore through the UI. The stored favourites, schedules and
 * preferences are snapshotted, written to an encrypted file from the backup screen, wiped by
 * clearing the app's data and then read back. A wrong password must leave everything empty; the
 * right one must restore values equal to the snapshot. chooseBackupAndGivePassword drives the
 * import side: it picks the single listed file and types the password.
 */
package tk.beldavio.ical.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tk.beldavio.ical.license.LicenseFixture.awaitDialog;
import static tk.beldavio.ical.license.LicenseFixture.click;
import static tk.beldavio.ical.license.LicenseFixture.startPastDialogs;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.host.Host;
import tk.beldavio.ical.license.LicenseFixture;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.icalimportexport.generic.R;

/**
 * From the settings screen: the backup screen writes the encrypted file; after the app's data
 * is cleared, a wrong password changes nothing and the right one brings everything back.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    private static final String PASSWORD = "backup42";

    private Application app;

    @Before
    public void setUp() {
        app = LicenseFixture.newProcess();
    }

    @Test
    public void backupFromTheSettingsScreenRestoresAfterTheDataIsCleared() throws Exception {
        // These snapshots, taken before the backup, are what the restored state is compared with
        // at the end.
        long calendarId = BackupFixture.storeSettings(app);
        List<String> schedules = BackupFixture.schedules(app);
        String preferences = BackupFixture.preferences(app);

        StartActivity activity = startPastDialogs();
        BackupFixture.openSettingsRow(activity, R.id.w2);
        activity.findViewById(R.id.settings_backup_export).performClick();
        AlertDialog choices = awaitDialog(app.getString(R.string.V3));
        ((EditText) choices.findViewById(R.id.password)).setText(PASSWORD);
        ((EditText) choices.findViewById(R.id.passwordConfirm)).setText(PASSWORD);
        ((CheckBox) choices.findViewById(R.id.e0)).setChecked(true);
        ((CheckBox) choices.findViewById(R.id.h0)).setChecked(true);
        ((CheckBox) choices.findViewById(R.id.g0)).setChecked(true);
        // The password, its confirmation and the checkboxes e0, h0 and g0 are all set before
        // positive starts the export.
        click(choices, DialogInterface.BUTTON_POSITIVE);

        File folder = new File(Environment.getExternalStorageDirectory(), "icalimportexport");
        AlertDialog summary = awaitDialog(folder.getPath());
        // The folder must hold exactly one file, named settings- followed by digits and dashes,
        // and the summary's message must name its path.
        File[] written = folder.listFiles();
        assertEquals(1, written.length);
        assertTrue(written[0].getName(), written[0].getName().matches("settings-[-0-9]+\\.bak"));
        assertTrue(Host.messageOf(summary).contains(written[0].getPath()));
        // ISO-8859-1 maps each byte to one char, so a password, a schedule name or the favourites
        // key left in clear would be found by the search.
        String raw = new String(Files.readAllBytes(written[0].toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(raw.contains(BackupFixture.FTP_PASSWORD) || raw.contains("Hourly") || raw.contains("favorites"));
        click(summary, DialogInterface.BUTTON_POSITIVE);

        activity.finish();
        // Clearing data empties the preferences and the database but keeps the device calendar the
        // schedules point to.
        BackupFixture.clearAppData(app);
        assertTrue(PreferencesGen.getInstance(app).getInputAdapters().isEmpty());
        assertTrue(BackupFixture.schedules(app).isEmpty());

        StartActivity restarted = startPastDialogs();
        BackupFixture.openSettingsRow(restarted, R.id.w2);

        // A wrong password: the app's decryption error, and nothing is stored.
        chooseBackupAndGivePassword(restarted, written[0], BackupFixture.wrongPasswordFor(written[0], PASSWORD));
        // wrongPasswordFor gives a password that fails on padding, so the error is the decryption
        // message rather than a later parse failure.
        AlertDialog error = awaitDialog(app.getString(R.string.F2));
        TextView errorText = error.findViewById(R.id.P);
        assertEquals(app.getString(R.string.error_decryption_failed), errorText.getText().toString());
        click(error, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(PreferencesGen.getInstance(app).getInputAdapters().isEmpty());
        assertTrue(BackupFixture.schedules(app).isEmpty());
        // The preferences still differ from the snapshot of changed values, so none of them was
        // restored.
        assertFalse(preferences.equals(BackupFixture.preferences(app)));

        chooseBackupAndGivePassword(restarted, written[0], PASSWORD);
        // Each schedule asks for its calendar; the device's own "Work" calendar is offered.
        for (int schedule = 0; schedule < 2; schedule++) {
            // Neutral keeps the offered calendar; the final check ties it to the original
            // calendarId.
            click(awaitDialog(app.getString(R.string.f4)), DialogInterface.BUTTON_NEUTRAL);
        }
        AlertDialog statistics = awaitDialog(app.getString(R.string.s4));
        assertTrue(Host.messageOf(statistics), Host.messageOf(statistics).contains(app.getString(R.string.k4, 2)));
        click(statistics, DialogInterface.BUTTON_POSITIVE);

        assertEquals(BackupFixture.favourites(), PreferencesGen.getInstance(app).getInputAdapters());
        assertEquals(schedules, BackupFixture.schedules(app));
        // The restored schedule points at the same calendar id, the device calendar that survived
        // the clear.
        assertTrue(schedules.get(0).endsWith(" " + calendarId));
        assertEquals(preferences, BackupFixture.preferences(app));
    }

    private void chooseBackupAndGivePassword(StartActivity activity, File backup, String password) {
        activity.findViewById(R.id.settings_backup_import).performClick();
        AlertDialog chooser = awaitDialog(app.getString(R.string.chooseFileTitle));
        ListView files = chooser.findViewById(R.id.fileList);
        // Waits until the list holds exactly one entry, so the backup is the only file offered.
        assertTrue(Host.idleUntil(() -> files.getAdapter() != null && files.getAdapter().getCount() == 1, 5000));
        assertEquals(backup.getName(), ((TextView) files.getChildAt(0).findViewById(R.id.file_name)).getText().toString());
        // Clicking the first row selects the backup, and the idle lets the password dialog appear.
        files.performItemClick(files.getChildAt(0), 0, 0);
        Host.idleFor(200);

        AlertDialog entry = awaitDialog(app.getString(R.string.u4));
        ((EditText) entry.findViewById(R.id.X)).setText(password);
        // Once field X of the u4 dialog holds the password, positive starts the import.
        click(entry, DialogInterface.BUTTON_POSITIVE);
    }
}
