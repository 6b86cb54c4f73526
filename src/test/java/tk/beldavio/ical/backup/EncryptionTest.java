/*
 * Checks what the app writes to the "input" entry of its package-named shared preferences when a
 * master password is set. The first test works only through the screen's toggle and its password
 * dialogs: it turns encryption on, checks that the raw stored text hides the fixture's passwords,
 * and restarts the process to see the favourites still load. It then rejects a wrong password and
 * accepts the right one to turn encryption off. The second test calls EncryptionManager directly
 * and removes the key's account before restarting, so that only reenableEncryption with the right
 * password opens the favourites again.
 */
package tk.beldavio.ical.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static tk.beldavio.ical.license.LicenseFixture.awaitDialog;
import static tk.beldavio.ical.license.LicenseFixture.click;
import static tk.beldavio.ical.license.LicenseFixture.startPastDialogs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ui2.AppConstants;

import crypto.EncryptionManager;

import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.exceptions.EncryptionMasterPasswordException;
import tk.beldavio.ical.exceptions.EncryptionWrongPasswordException;
import tk.beldavio.ical.host.Host;
import tk.beldavio.ical.license.LicenseFixture;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.icalimportexport.generic.R;

/**
 * The master password set on the encryption screen keeps the favourites' passwords out of
 * the stored text; they still open in a new process, and removing it stores them plainly again.
 */
@RunWith(RobolectricTestRunner.class)
public class EncryptionTest {

    private static final String MASTER = "master77";

    private Application app;

    @Before
    public void setUp() throws Exception {
        // storeSettings writes into the Application that newProcess returns, so it must run
        // second; each test then starts with the fixture's favourites stored in plain text.
        app = LicenseFixture.newProcess();
        BackupFixture.storeSettings(app);
    }

    @Test
    public void masterPasswordEncryptsTheStoredFavouritesUntilItIsRemoved() {
        // Baseline: the FTP password shows verbatim before encryption, so the assertFalse after
        // enabling it is a real change and not a vacuous pass.
        assertTrue(storedFavourites().contains(BackupFixture.FTP_PASSWORD));

        StartActivity activity = startPastDialogs();
        Button toggle = openEncryptionScreen(activity);
        // The toggle's label is the state the test reads: the enable text while encryption is off,
        // the disable text while it is on.
        assertEquals(app.getString(R.string.settings_encryption_enable), toggle.getText().toString());
        toggle.performClick();
        // Both fields of the dialog that the toggle opens get MASTER, so the password and its
        // confirmation match.
        AlertDialog set = awaitDialog(app.getString(R.string.D2));
        ((EditText) set.findViewById(R.id.password)).setText(MASTER);
        ((EditText) set.findViewById(R.id.passwordConfirm)).setText(MASTER);
        click(set, DialogInterface.BUTTON_POSITIVE);
        // The label flips only after the confirmation has been handled, so the stored text is read
        // only once awaitText has seen the disable text.
        awaitText(toggle, R.string.settings_encryption_disable);

        String stored = storedFavourites();
        // Passing stored as the message prints the stored text if either password still shows in
        // it.
        assertFalse(stored, stored.contains(BackupFixture.FTP_PASSWORD) || stored.contains(BackupFixture.DAV_PASSWORD));

        // The next start is a new process: the key comes back from the account.
        activity.finish();
        // After restartProcess, getInputAdapters has to decrypt the stored text again, and the
        // result must equal the fixture's favourites.
        BackupFixture.restartProcess();
        StartActivity restarted = startPastDialogs();
        assertEquals(BackupFixture.favourites(), PreferencesGen.getInstance(app).getInputAdapters());

        Button again = openEncryptionScreen(restarted);
        assertEquals(app.getString(R.string.settings_encryption_disable), again.getText().toString());
        again.performClick();
        // A wrong password brings up the wrong-password message; once it is confirmed, the label
        // still reads disable, so encryption stays on.
        giveMasterPassword("wrong77");
        AlertDialog refused = awaitDialog(app.getString(R.string.wrongPasswordMessage));
        click(refused, DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.settings_encryption_disable), again.getText().toString());

        again.performClick();
        giveMasterPassword(MASTER);
        // Turning encryption off stores the passwords plainly again and removes every account of
        // the localAuthority type, leaving none.
        awaitText(again, R.string.settings_encryption_enable);
        assertTrue(storedFavourites().contains(BackupFixture.FTP_PASSWORD));
        assertEquals(0, settingsAccounts().length);
        assertEquals(BackupFixture.favourites(), PreferencesGen.getInstance(app).getInputAdapters());
    }

    @Test
    public void withoutTheStoredKeyOnlyTheRightPasswordOpensTheFavourites() throws Exception {
        // enableEncryption leaves one account of the localAuthority type, which the next line
        // removes as settingsAccounts()[0].
        EncryptionManager.getInstance(app).enableEncryption(app, MASTER);
        // The key's account is gone (say, the data came back on another device): a new process
        // cannot decrypt.
        AccountManager.get(app).removeAccountExplicitly(settingsAccounts()[0]);
        BackupFixture.restartProcess();
        EncryptionManager manager = EncryptionManager.getInstance(app);
        assertTrue(manager.isDecryptionFailed());
        // fail throws an AssertionError, which is an Error and not an Exception, so the catch
        // below never swallows a missing exception.
        try {
            PreferencesGen.getInstance(app).getInputAdapters();
            fail("favourites read without the key");
        } catch (Exception e) {
            assertTrue(e instanceof EncryptionMasterPasswordException);
        }

        try {
            // A wrong password throws EncryptionWrongPasswordException and leaves the manager in
            // its failed state.
            manager.reenableEncryption(app, "wrong77");
            fail("wrong password accepted");
        } catch (EncryptionWrongPasswordException e) {
            assertTrue(manager.isDecryptionFailed());
        }
        // The right password clears the failed state and recreates the key's account, so the count
        // goes back from 0 to 1.
        manager.reenableEncryption(app, MASTER);
        assertFalse(manager.isDecryptionFailed());
        assertEquals(1, settingsAccounts().length);
        assertEquals(BackupFixture.favourites(), PreferencesGen.getInstance(app).getInputAdapters());
    }

    private Button openEncryptionScreen(StartActivity activity) {
        BackupFixture.openSettingsRow(activity, R.id.H2);
        // The toggle may not exist right after the row is opened, so the test idles up to 5000 ms
        // until findViewById finds it.
        assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.settings_encryption_toggle) != null, 5000));
        return activity.findViewById(R.id.settings_encryption_toggle);
    }

    private void giveMasterPassword(String password) {
        // The dialog is found by the passwordDialogTitle text; the password goes into its field
        // and the positive button confirms it.
        AlertDialog entry = awaitDialog(app.getString(R.string.passwordDialogTitle));
        ((EditText) entry.findViewById(R.id.X)).setText(password);
        click(entry, DialogInterface.BUTTON_POSITIVE);
    }

    private static void awaitText(Button button, int text) {
        String expected = button.getContext().getString(text);
        // The message argument is computed before idleUntil starts, so on failure it shows the
        // label as it was before waiting; contentEquals compares the CharSequence label directly.
        assertTrue(button.getText().toString(), Host.idleUntil(() -> expected.contentEquals(button.getText()), 10000));
    }

    /** The favourites as the app stores them. */
    private String storedFavourites() {
        // With no "input" key this yields "", so the contains checks come out false instead of
        // throwing.
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getString("input", "");
    }

    private Account[] settingsAccounts() {
        // The tests count these accounts to see whether the key's account exists.
        return AccountManager.get(app).getAccountsByType(AppConstants.localAuthority);
    }
}
