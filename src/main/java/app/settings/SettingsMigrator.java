package app.settings;

import android.accounts.Account;
import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.tools.caldav.AccountHelper;

/**
 * Brings settings stored by older versions into their current form. Run on every start; each step
 * runs until its preference marks it as done.
 */
public abstract class SettingsMigrator {

    private static final Logger LOG = LoggerFactory.getLogger(SettingsMigrator.class);

    public static void migrate(Context context, Preferences preferences) {
        if (preferences.needsAccountMigration()) {
            migrateAccounts(context);
            preferences.setAccountsAsMigrated();
        }
    }

    /**
     * CalDAV accounts of older versions keep their settings as separate user-data keys.
     * AccountHelper.getSettings reads those when the JSON settings are missing; writing the result
     * back stores them as JSON. A failing account is logged and left for that fallback.
     */
    private static void migrateAccounts(Context context) {
        AccountHelper helper = new AccountHelper(context);
        for (Account account : helper.getICalAccounts()) {
            try {
                helper.setSettings(account, helper.getSettings(account));
            } catch (Exception e) {
                LOG.error("Migrating settings of account {} failed.", account.name, e);
            }
        }
    }
}
