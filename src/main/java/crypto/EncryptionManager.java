/*
 * Keeps the process-wide encryption state: an AES key, the Base64 salt it came from, and a flag
 * for when the stored key could not be used. The salt and an encrypted test value are kept in
 * Preferences, while the derived key itself is kept Base64-encoded as the password of an Android
 * account named "Settings". loadState restores this at construction. enableEncryption and
 * decryptStorage read all adapters and schedules, switch the state, then save them again. encrypt
 * and decrypt apply the current key to single strings, and handleEncryptionToggle chooses between
 * re-entering, disabling and enabling through dialogs and background tasks.
 */
package crypto;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.List;
import java.util.Random;

import javax.crypto.spec.SecretKeySpec;

import app.ui2.AppConstants;

import app.ui.loading.LoadingErrorView;

import lombok.SneakyThrows;

import app.resources.ResourceIds;

import app.calendar.task.DialogTask;

import tk.beldavio.ical.exceptions.CipherUnsupportedException;
import tk.beldavio.ical.exceptions.EncryptionMasterPasswordException;
import tk.beldavio.ical.exceptions.EncryptionWrongPasswordException;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.model.Schedule;

import app.support.DialogFactory;

public class EncryptionManager {
    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.tools.cryptography.EncryptionManager");
    /**
     * The single shared instance, created lazily by getSharedInstance or getInstance;
     * currentInstance and existingInstance return null until one of those has run.
     */
    private static EncryptionManager sInstance;
    private Key key;
    /**
     * The salt as Base64 with DEFAULT flags; isEncrypted treats any non-null value as encryption
     * being on.
     */
    private String salt;
    /**
     * Set when the stored key is missing or fails the test value, or when encrypt or decrypt
     * throws; handleEncryptionToggle then asks for the password again.
     */
    private boolean decryptionFailed;

    static EncryptionManager currentInstance() {
        return sInstance;
    }

    /**
     * getInstance below does the same; the first call builds the instance from its Context, and
     * later calls ignore their Context.
     */
    public static EncryptionManager getSharedInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EncryptionManager(context);
        }
        return sInstance;
    }

    private EncryptionManager(Context context) {
        loadState(context);
    }

    public static EncryptionManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EncryptionManager(context);
        }
        return sInstance;
    }

    public static EncryptionManager existingInstance() {
        return sInstance;
    }

    public boolean isDecryptionFailed() {
        return decryptionFailed;
    }

    /**
     * With discardOldData false, adapters and schedules are read while the key is still set and
     * saved again after key and salt are cleared. With true, only the schedule list is read, the
     * stored adapters are set to null and each schedule is deleted. In both cases the Settings
     * account holding the key is removed if found, and the salt and test value preferences are
     * cleared.
     */
    public void decryptStorage(Context context, boolean discardOldData) throws EncryptionMasterPasswordException {
        log.info("Disabling encryption...");
        Preferences preferences = PreferencesGen.getInstance(context);
        Database database = Database.getInstance(context);

        List<CredentialInputAdapter> favorites = null;
        CredentialInputAdapter lastExportAdapter = null;
        CredentialInputAdapter lastInputAdapter = null;
        CredentialInputAdapter lastArchiveAdapter = null;
        List<Schedule> schedules = null;

        if (!discardOldData) {
            favorites = preferences.getInputAdapters();
        }
        if (!discardOldData) {
            lastExportAdapter = preferences.getLastExportAdapter();
        }
        if (!discardOldData) {
            lastInputAdapter = preferences.getLastInputAdapter();
            lastArchiveAdapter = preferences.getLastArchiveAdapter();
        }
        // The list is needed even when discarding, since each schedule is deleted by id below.
        schedules = database.getSchedules(null, !discardOldData);

        AccountManager accountManager = AccountManager.get(context);
        Account account = findSettingsAccount(accountManager);
        if (account != null) {
            accountManager.removeAccount(account, null, null);
            log.info("Delete account.");
        }
        // Clearing salt here makes isEncrypted false before the data is saved back.
        this.key = null;
        this.salt = null;
        this.decryptionFailed = false;
        // setIVVector holds the salt; see loadState and enableEncryption.
        preferences.setIVVector(null);
        preferences.setEncryptionTestValue(null);

        if (discardOldData) {
            preferences.saveInputAdapters(null);
            preferences.saveLastExportAdapter(null);
            preferences.saveLastInputAdapter(null);
            preferences.saveLastArchiveAdapter(null);
            for (Schedule schedule : schedules) {
                database.deleteSchedule(schedule.getId());
            }
            return;
        }

        preferences.saveInputAdapters(favorites);
        if (lastInputAdapter != null) {
            preferences.saveLastInputAdapter(lastInputAdapter);
        }
        if (lastExportAdapter != null) {
            preferences.saveLastExportAdapter(lastExportAdapter);
        }
        if (lastArchiveAdapter != null) {
            preferences.saveLastArchiveAdapter(lastArchiveAdapter);
        }
        for (Schedule schedule : schedules) {
            database.saveSchedule(schedule);
        }
        log.info("Decrypted: {} favorites, {}, schedules.", favorites.size(), schedules.size());
    }

    public boolean isEncrypted() {
        return this.salt != null;
    }

    /**
     * Resets all state, then reads the salt; an empty or null salt leaves encryption off with
     * decryptionFailed false. Otherwise the key comes from the Settings account, and
     * decryptionFailed is set if there is no usable key or the key cannot decrypt the stored test
     * value. In the second case the key is still kept in memory.
     */
    public void loadState(Context context) {
        this.key = null;
        this.salt = null;
        this.decryptionFailed = false;
        PreferencesGen preferences = PreferencesGen.getInstance(context);
        this.salt = preferences.getIVVector();
        if (!TextUtils.isEmpty(this.salt)) {
            this.key = loadKeyFromAccount(context);
            if (this.key == null) {
                log.error("Key could not be generated.");
                this.decryptionFailed = true;
            } else {
                this.decryptionFailed = !verifyTestValue(preferences.getEncryptionTestValue());
            }
        }
    }

    /**
     * Rebuilds the key from the password and the stored salt, decoded with DEFAULT to match how
     * enableEncryption encoded it. Only if that key decrypts the test value is it written to the
     * account and decryptionFailed cleared; otherwise EncryptionWrongPasswordException is thrown.
     */
    public void reenableEncryption(Context context, String password) throws NoSuchAlgorithmException, InvalidKeySpecException, EncryptionWrongPasswordException {
        log.info("Reenable encryption...");
        this.key = CipherUtil.deriveKey(password, Base64.decode(this.salt, Base64.DEFAULT));
        if (verifyTestValue(PreferencesGen.getInstance(context).getEncryptionTestValue())) {
            storeKeyInAccount(this.key.getEncoded(), context);
            this.decryptionFailed = false;
            log.info("Reenabled encryption.");
            return;
        }
        throw new EncryptionWrongPasswordException();
    }

    /**
     * Passes when the test value decrypts to text shaped like createTestValue's output, such as
     * "|12|-7|3|0|". A wrong key either makes decryptString throw or yields text that fails the
     * five-bar pattern, and both give false.
     */
    private boolean verifyTestValue(String testValue) {
        try {
            if (CipherUtil.decryptString(this.key, testValue).matches("\\|.*\\|.*\\|.*\\|.*\\|")) {
                return true;
            }
            log.error("Decrypting testvalue failed.");
            return false;
        } catch (Exception e) {
            log.error("Decrypting testvalue failed: {}", e.getMessage());
            return false;
        }
    }

    /**
     * The key bytes are stored with NO_WRAP and NO_PADDING, the same flags loadKeyFromAccount
     * decodes with. A new account is added when none exists; otherwise its password is replaced.
     */
    private void storeKeyInAccount(byte[] keyBytes, Context context) {
        AccountManager accountManager = AccountManager.get(context);
        Account account = findSettingsAccount(accountManager);
        String derivedKeyString = Base64.encodeToString(keyBytes, Base64.NO_WRAP | Base64.NO_PADDING);
        if (account == null) {
            accountManager.addAccountExplicitly(new Account("Settings", AppConstants.localAuthority), derivedKeyString, null);

            log.info("Account created.");
            return;
        }

        accountManager.setPassword(account, derivedKeyString);
        log.info("Account updated.");
    }

    /**
     * Adapters and schedules are read before the new key is set and saved again afterwards.
     */
    public void enableEncryption(Context context, String password) throws CipherUnsupportedException, EncryptionMasterPasswordException {
        log.info("Enabling encryption...");
        Preferences preferences = PreferencesGen.getInstance(context);
        Database database = Database.getInstance(context);
        List<CredentialInputAdapter> favorites = preferences.getInputAdapters();
        CredentialInputAdapter lastExportAdapter = preferences.getLastExportAdapter();
        CredentialInputAdapter lastInputAdapter = preferences.getLastInputAdapter();
        CredentialInputAdapter lastArchiveAdapter = preferences.getLastArchiveAdapter();
        List<Schedule> schedules = database.getSchedules(null, true);
        Pair newKeyPair;
        try {
            newKeyPair = CipherUtil.newKeyWithSalt(password);
        } catch (NoSuchAlgorithmException e) {
            throw new CipherUnsupportedException(e);
        } catch (InvalidKeySpecException e) {
            throw new CipherUnsupportedException(e);
        }
        this.key = (Key) newKeyPair.first;
        this.salt = Base64.encodeToString((byte[]) newKeyPair.second, Base64.DEFAULT);
        // A round trip of a random test value checks that the cipher works on this device before
        // anything is persisted. On failure CipherUnsupportedException is thrown with preferences
        // untouched, though the key and salt fields are already set.
        String testValue = createTestValue();
        String encryptedTestValue;
        try {
            encryptedTestValue = CipherUtil.encryptString(this.key, testValue);
            if (!TextUtils.equals(testValue, CipherUtil.decryptString(this.key, encryptedTestValue))) {
                throw new CipherUnsupportedException("Cipher not working on your device.");
            }
        } catch (Exception e2) {
            throw new CipherUnsupportedException(e2);
        }
        // The key goes to the account and the test value and salt go to preferences; loadState
        // later needs all three.
        storeKeyInAccount(((Key) newKeyPair.first).getEncoded(), context);
        preferences.setEncryptionTestValue(encryptedTestValue);
        preferences.setIVVector(this.salt);
        this.decryptionFailed = false;
        preferences.saveInputAdapters(favorites);
        if (lastInputAdapter != null) {
            preferences.saveLastInputAdapter(lastInputAdapter);
        }
        if (lastExportAdapter != null) {
            preferences.saveLastExportAdapter(lastExportAdapter);
        }
        if (lastArchiveAdapter != null) {
            preferences.saveLastArchiveAdapter(lastArchiveAdapter);
        }
        for (Schedule schedule : schedules) {
            database.saveSchedule(schedule);
        }
        log.info("Encrypted: {} favorites, {}, schedules.", favorites.size(), schedules.size());
    }

    /**
     * Four random ints between bars, for example "|12|-7|3|0|", which verifyTestValue checks
     * against its pattern.
     */
    private String createTestValue() {
        Random random = new SecureRandom();
        return "|" + random.nextInt() + "|" + random.nextInt() + "|" + random.nextInt() + "|" + random.nextInt() + "|";
    }

    /**
     * Null or empty input gives null, and with encryption off the text is returned as is. A cipher
     * failure marks decryptionFailed and is rethrown as EncryptionMasterPasswordException.
     */
    public String encrypt(String rawInput) throws EncryptionMasterPasswordException {
        if (TextUtils.isEmpty(rawInput)) {
            return null;
        }
        if (isEncrypted()) {
            try {
                return CipherUtil.encryptString(this.key, rawInput);
            } catch (Exception e) {
                this.decryptionFailed = true;
                throw new EncryptionMasterPasswordException(e);
            }
        } else {
            return rawInput;
        }
    }

    @SneakyThrows
    public String decrypt(String encodedString) {
        if (TextUtils.isEmpty(encodedString)) {
            return null;
        }
        if (isEncrypted()) {
            try {
                return CipherUtil.decryptString(this.key, encodedString);
            } catch (Exception e) {
                this.decryptionFailed = true;
                throw new EncryptionMasterPasswordException(e);
            }
        } else {
            return encodedString;
        }
    }

    /**
     * Keeps the existing data, unlike decryptStorage with discardOldData true.
     */
    public void disableEncryption(Context context) throws EncryptionMasterPasswordException {
        decryptStorage(context, false);
    }

    /**
     * Returns null when there is no Settings account; any exception while decoding its password is
     * logged and also gives null.
     */
    private Key loadKeyFromAccount(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        Account account = findSettingsAccount(accountManager);
        if (account == null) {
            return null;
        }

        try {
            byte[] encoded = Base64.decode(accountManager.getPassword(account), Base64.NO_WRAP | Base64.NO_PADDING);
            return new SecretKeySpec(encoded, "AES");
        } catch (Exception e) {
            log.error("Key could not be generated from settings file.", e);
            return null;
        }
    }

    /**
     * Returns the first account of type AppConstants.localAuthority named "Settings", or null.
     */
    private Account findSettingsAccount(AccountManager accountManager) {
        for (Account account : accountManager.getAccountsByType(AppConstants.localAuthority)) {
            if ("Settings".equals(account.name)) {
                return account;
            }
        }
        return null;
    }

    /**
     * Chooses by state. After a failed decryption, the password is asked for and
     * reenableEncryption runs in the background. When encrypted, the password is checked and, if
     * right, disableEncryption runs. Otherwise a new password is asked for and enableEncryption
     * runs. callback fires only from onSuccess of these tasks. The method reads sInstance
     * directly, so an instance must already exist.
     */
    public void handleEncryptionToggle(final Activity activity, final LoadingErrorView loadingView, final Callback callback) {
        if (sInstance.isDecryptionFailed()) {
            DialogFactory.showTextEntry(activity, new DialogFactory.PasswordCallback() {
                @Override
                public void onResult(String result) {
                    new DialogTask<String, Void>(activity, loadingView) {
                        @Override
                        protected Void runInBackground(String password) throws NoSuchAlgorithmException, InvalidKeySpecException, EncryptionWrongPasswordException {
                            EncryptionManager.currentInstance().reenableEncryption(activity, password);
                            return null;
                        }

                        @Override
                        protected void onSuccess(Void param) {
                            super.onSuccess(param);
                            callback.onComplete();
                        }
                    }.execute(result);
                }
            });
        } else if (sInstance.isEncrypted()) {
            DialogFactory.showInputDialogWithType(activity, null, null, android.R.string.ok, ResourceIds.passwordDialogTitle, ResourceIds.passwordDialogMessage, 0, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, new DialogFactory.TextInputCallback() {
                @Override
                public void onConfirm(String result) {
                    String masterPassword = result;
                    // checkPassword runs the key derivation here in the dialog callback, before
                    // any background task starts.
                    if (EncryptionManager.this.checkPassword(masterPassword)) {
                        new DialogTask<Void, Void>(activity, loadingView) {
                            @Override
                            protected Void runInBackground(Void param) throws EncryptionMasterPasswordException {
                                EncryptionManager.currentInstance().disableEncryption(activity);
                                return null;
                            }

                            @Override
                            protected void onSuccess(Void param) {
                                super.onSuccess(param);
                                callback.onComplete();
                            }
                        }.execute();
                        return;
                    }
                    // A wrong password shows a message, and the callback is not called.
                    DialogFactory.showMessage(activity, activity.getString(ResourceIds.wrongPasswordMessage));
                }

                @Override
                public void onCancel() {

                }
            });
        } else {
            DialogFactory.showPasswordDialog(activity, new DialogFactory.PasswordCallback() {
                @Override
                public void onResult(String password) {
                    new DialogTask<String, Void>(activity, loadingView) {
                        @Override
                        protected Void runInBackground(String password) throws CipherUnsupportedException, EncryptionMasterPasswordException {
                            EncryptionManager.currentInstance().enableEncryption(activity, password);
                            return null;
                        }

                        @Override
                        protected void onSuccess(Void param) {
                            super.onSuccess(param);
                            callback.onComplete();
                        }
                    }.execute(password);
                }
            });
        }
    }

    /**
     * Derives a key from the candidate password and the stored salt and compares it with the
     * current key; SecretKeySpec equality compares algorithm and key bytes. Returns false when
     * there is no salt or key, or if derivation throws.
     */
    public boolean checkPassword(String passwordString) {
        try {
            if (this.salt == null || this.key == null) {
                return false;
            }
            return this.key.equals(CipherUtil.deriveKey(passwordString, Base64.decode(this.salt, Base64.DEFAULT)));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Called on success of the background task started by handleEncryptionToggle.
     */
    public interface Callback {
        void onComplete();
    }
}
