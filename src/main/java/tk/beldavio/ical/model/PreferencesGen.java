/*
 * Keeps the app's named settings and hands out one lazily built Preferences object through
 * getInstance. Every key gets a getter that supplies a default, plus a setter and a remover. Each
 * value lives in one of two stores: the app-private SharedPreferences file named after the
 * package, whose edits go through commit, or SettingsProvider. SettingsProvider's static get,
 * insert and delete calls take the application context, the key, a type word ("boolean", "int",
 * "long" or "String"), and a default or new value. For every key here, the getter, setter and
 * remover all use the same store. When getInstance builds the object, it also makes a one-time
 * SettingsProvider call with the type word "init".
 */
package tk.beldavio.ical.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The string values of the public static final keys are the names actually stored. Changing one
 * leaves existing entries under the old name, and the getter then no longer sees them. For the
 * SharedPreferences keys it falls back to its default.
 */
public class PreferencesGen {

    // statics

    private static Preferences prefs = null;

    /**
     * Returns the single shared object, building it on the first call. Being static synchronized,
     * the null test, the construction and the init call all run under the class lock. Two threads
     * calling at the same moment therefore still get one object and one init call.
     */
    public static synchronized Preferences getInstance(Context context) {
        // If the constructor throws, prefs stays null and the next call tries again from scratch.
        if (prefs == null) {
            // Only the Context of the first successful call is used. Later calls get the same
            // object whatever Context they pass in.
            prefs = new Preferences(context);
            // Passes a null key, the type word "init" and a null default, and discards the result.
            // It runs only after the object has been assigned, and only in the call that created
            // it.
            SettingsProvider.get(context, null, "init", null);  //initialize settingsprovider
        }
        return prefs;
    }

    // sharedPreferences and general

    protected SharedPreferences shared;
    /**
     * The application context, kept for the SettingsProvider calls. Holding this object then does
     * not hold on to the Activity or Service that was passed in.
     */
    private Context context;
    /**
     * Protected, so callers outside the package and its subclasses reach the object through
     * getInstance.
     */
    protected PreferencesGen(Context context) {
        // The file name is the package name and the mode is private to the app, so every object
        // built in the same app shares one file.
        this.shared = context.getApplicationContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        this.context = context.getApplicationContext();
    }

    protected void init(Context context) {}  //can be overridden in Preferences

    /**
     * Despite its name this calls apply. The change is visible to later reads through shared
     * straight away, but the disk write happens in the background and its failure is not reported
     * to the caller. The lint suppression covers apply needing a newer API level than commit.
     */
    @SuppressLint("NewApi")
    public void commit(SharedPreferences.Editor editor) {
        editor.apply();
    }

    // ######################### Preference access methods ############################

    @MetaGenerator.Key("Boolean")
    public static final String OPT_ABOUT_ACCEPTED = "aboutAccepted";

    /**
     * Read through SettingsProvider with true as the default, so it reports true until
     * setAboutAccepted stores false. The returned Object is cast to Boolean and unboxed, so a
     * value of another type would throw ClassCastException.
     */
    public boolean showAbout() {
        return (Boolean) SettingsProvider.get(this.context, OPT_ABOUT_ACCEPTED, "boolean", true);
    }

    /**
     * Stores false, not true, because the stored value answers showAbout, not "accepted".
     */
    public void setAboutAccepted() {
        SettingsProvider.insert(this.context, OPT_ABOUT_ACCEPTED, "boolean", false);
    }

    /**
     * Deleting the entry lets showAbout fall back to its default of true.
     */
    public void removeAboutAccepted() {
        SettingsProvider.delete(this.context, OPT_ABOUT_ACCEPTED);
    }

    @MetaGenerator.Key("boolean")
    public static final String OPT_ACCOUNT_MIGRATED = "accountMigrated";

    /**
     * The polarity is inverted. An absent entry means migration is still needed (true), and
     * setAccountsAsMigrated stores false. removeAccountMigrated therefore makes this report true
     * again.
     */
    public boolean needsAccountMigration() {
        return shared.getBoolean(OPT_ACCOUNT_MIGRATED, true);
    }

    public void setAccountsAsMigrated() {
        // Always writes false; there is no setter that stores true, only removeAccountMigrated to
        // drop the entry.
        commit(shared.edit().putBoolean(OPT_ACCOUNT_MIGRATED, false));
    }

    public void removeAccountMigrated() {
        commit(shared.edit().remove(OPT_ACCOUNT_MIGRATED));
    }

    @MetaGenerator.Key("String")
    public static final String OPT_AES_IV_VECTOR = "aesivvector";

    /**
     * Can return null: null is the default handed over, and the String cast lets null through.
     */
    public String getIVVector() {
        return (String) SettingsProvider.get(this.context, OPT_AES_IV_VECTOR, "String", null);
    }

    /**
     * Kept in SettingsProvider, as is the encryption test value, not in the shared file.
     */
    public void setIVVector(String aesivvector) {
        SettingsProvider.insert(this.context, OPT_AES_IV_VECTOR, "String", aesivvector);
    }

    public void removeAesivvector() {
        SettingsProvider.delete(this.context, OPT_AES_IV_VECTOR);
    }

    @MetaGenerator.Key("boolean")
    public static final String OPT_ANIMATE_FRAGMENT_TRANSITIONS = "animateFragmentTransitions";

    /**
     * Defaults to true, so transitions stay animated until false is stored or after
     * removeAnimateFragmentTransitions.
     */
    public boolean isAnimateFragmentTransitions() {
        return shared.getBoolean(OPT_ANIMATE_FRAGMENT_TRANSITIONS, true);
    }

    public void setAnimateFragmentTransitions(boolean animateFragmentTransitions) {
        commit(shared.edit().putBoolean(OPT_ANIMATE_FRAGMENT_TRANSITIONS, animateFragmentTransitions));
    }

    public void removeAnimateFragmentTransitions() {
        commit(shared.edit().remove(OPT_ANIMATE_FRAGMENT_TRANSITIONS));
    }

    @MetaGenerator.Key("boolean")
    public static final String OPT_AUTO_FILENAME = "autofilename";

    /**
     * Defaults to false; removeAutofilename brings it back to false.
     */
    public boolean useAutoFilename() {
        return shared.getBoolean(OPT_AUTO_FILENAME, false);
    }

    public void setAutoFilename(boolean autofilename) {
        commit(shared.edit().putBoolean(OPT_AUTO_FILENAME, autofilename));
    }

    public void removeAutofilename() {
        commit(shared.edit().remove(OPT_AUTO_FILENAME));
    }

    @MetaGenerator.Key("Boolean")
    public static final String OPT_SHOW_CHANGE_LOG = "firstopen2";

    /**
     * Stored under the key "firstopen2" with default true. setChangeLogShown writes false, and
     * clearChangeLogShown removes the entry, which makes this report true again.
     */
    public boolean showChangelog() {
        return shared.getBoolean(OPT_SHOW_CHANGE_LOG, true);
    }

    public void setChangeLogShown() {
        commit(shared.edit().putBoolean(OPT_SHOW_CHANGE_LOG, false));
    }

    public void clearChangeLogShown() {
        commit(shared.edit().remove(OPT_SHOW_CHANGE_LOG));
    }

    @MetaGenerator.Key("Long")
    public static final String OPT_DEFAULT_CALENDAR_ID = "calendarid";

    /**
     * Returns 0 both when no calendar was chosen and when 0 was stored, so the two cases look the
     * same here.
     */
    public long getDefaultCalendarId() {
        return shared.getLong(OPT_DEFAULT_CALENDAR_ID, 0L);
    }

    /**
     * Written with putLong. Writing another type under "calendarid" elsewhere would make getLong
     * throw ClassCastException.
     */
    public void setDefaultCalendarId(long calendarid) {
        commit(shared.edit().putLong(OPT_DEFAULT_CALENDAR_ID, calendarid));
    }

    public void removeCalendarid() {
        commit(shared.edit().remove(OPT_DEFAULT_CALENDAR_ID));
    }

    @MetaGenerator.Key("Int")
    public static final String OPT_CONNECT_TIMEOUT = "connectTimeout";

    public int getConnectTimeout() {
        // 15000 is the fallback handed to the provider. The Integer cast and unboxing need an
        // Integer back, which setConnectTimeout's "int" type word matches.
        return (Integer) SettingsProvider.get(this.context, OPT_CONNECT_TIMEOUT, "int", 15000);
    }

    public void setConnectTimeout(int connectTimeout) {
        SettingsProvider.insert(this.context, OPT_CONNECT_TIMEOUT, "int", connectTimeout);
    }

    public void removeConnectTimeout() {
        SettingsProvider.delete(this.context, OPT_CONNECT_TIMEOUT);
    }

    @MetaGenerator.Key("int")
    public static final String DEFAULT_EXPORT_SETTINGS = "defaultExportSettings";

    /**
     * 0 when the entry is absent.
     */
    public int getDefaultExportSettings() {
        return shared.getInt(DEFAULT_EXPORT_SETTINGS, 0);
    }

    public void setDefaultExportSettings(int defaultExportSettings) {
        commit(shared.edit().putInt(DEFAULT_EXPORT_SETTINGS, defaultExportSettings));
    }

    public void removeDefaultExportSettings() {
        commit(shared.edit().remove(DEFAULT_EXPORT_SETTINGS));
    }

    @MetaGenerator.Key("long")
    public static final String OPT_DEFAULT_REMINDER = "defaultReminder";

    /**
     * Read with getLong and default 0; removeDefaultReminder brings it back to 0.
     */
    public long getDefaultReminder() {
        return shared.getLong(OPT_DEFAULT_REMINDER, 0L);
    }

    public void setDefaultReminder(long reminder) {
        commit(shared.edit().putLong(OPT_DEFAULT_REMINDER, reminder));
    }

    public void removeDefaultReminder() {
        commit(shared.edit().remove(OPT_DEFAULT_REMINDER));
    }

    @MetaGenerator.Key("boolean")
    public static final String OPT_ENABLE_QUITE_FAILED_LOGGING = "enableQuiteFailedLogging";

    /**
     * Defaults to false through SettingsProvider.
     */
    public boolean isEnableQuiteFailedLogging() {
        return (Boolean) SettingsProvider.get(this.context, OPT_ENABLE_QUITE_FAILED_LOGGING, "boolean", false);
    }

    public void setEnableQuiteFailedLogging(boolean enableQuiteFailedLogging) {
        SettingsProvider.insert(this.context, OPT_ENABLE_QUITE_FAILED_LOGGING, "boolean", enableQuiteFailedLogging);
    }

    public void removeEnableQuiteFailedLogging() {
        SettingsProvider.delete(this.context, OPT_ENABLE_QUITE_FAILED_LOGGING);
    }

    @MetaGenerator.Key("String")
    public static final String OPT_ENCRYPTION_TEST_VALUE = "encryptiontestvalue";

    /**
     * Can return null, because null is the default passed and the String cast allows it.
     */
    public String getEncryptionTestValue() {
        return (String) SettingsProvider.get(this.context, OPT_ENCRYPTION_TEST_VALUE, "String", null);
    }

    public void setEncryptionTestValue(String encryptiontestvalue) {
        SettingsProvider.insert(this.context, OPT_ENCRYPTION_TEST_VALUE, "String", encryptiontestvalue);
    }

    public void removeEncryptiontestvalue() {
        SettingsProvider.delete(this.context, OPT_ENCRYPTION_TEST_VALUE);
    }

    @MetaGenerator.Key("boolean")
    public static final String OPT_USE_ERROR_NOTIFICATIONS = "errornotifications";

    /**
     * Defaults to true, like the separate export and transfer variants further down, so error
     * notifications stay on until false is stored.
     */
    public boolean useErrorNotifications() {
        return (Boolean) SettingsProvider.get(this.context, OPT_USE_ERROR_NOTIFICATIONS, "boolean", true);
    }

    public void setUseErrorNotifications(boolean errornotifications) {
        SettingsProvider.insert(this.context, OPT_USE_ERROR_NOTIFICATIONS, "boolean", errornotifications);
    }

    public void removeErrorNotifications() {
        SettingsProvider.delete(this.context, OPT_USE_ERROR_NOTIFICATIONS);
    }

    @MetaGenerator.Key("String")
    public static final String FAVORITE_CALENDARS = "favoriteCalendars";

    /**
     * getString returns the given default when the key is absent, so this yields null until a
     * value is set.
     */
    public String getFavoriteCalendars() {
        return shared.getString(FAVORITE_CALENDARS, null);
    }

    public void setFavoriteCalendars(String favoriteCalendars) {
        commit(shared.edit().putString(FAVORITE_CALENDARS, favoriteCalendars));
    }

    public void removeFavoriteCalendars() {
        commit(shared.edit().remove(FAVORITE_CALENDARS));
    }

    @MetaGenerator.Key("int")
    public static final String FIRST_OPEN_TIME = "lastCheck";

    /**
     * The stored key is "lastCheck" and the value goes through getString and putString. It comes
     * back exactly as it was written, or null when absent.
     */
    public String getFirstLicenseCheckTime() {
        return shared.getString(FIRST_OPEN_TIME, null);
    }

    public void setFirstLicenseCheckTime(String lastCheck) {
        commit(shared.edit().putString(FIRST_OPEN_TIME, lastCheck));
    }

    public void clearFirstLicenseCheck() {
        commit(shared.edit().remove(FIRST_OPEN_TIME));
    }

    @MetaGenerator.Key("boolean")
    public static final String GENERIC_IS_UNLOCKED = "genericIsUnlocked";

    /**
     * Defaults to false in the shared file.
     */
    public boolean isGenericUnlocked() {
        return shared.getBoolean(GENERIC_IS_UNLOCKED, false);
    }

    public void setGenericUnlocked(boolean genericIsUnlocked) {
        commit(shared.edit().putBoolean(GENERIC_IS_UNLOCKED, genericIsUnlocked));
    }

    public void removeGenericIsUnlocked() {
        commit(shared.edit().remove(GENERIC_IS_UNLOCKED));
    }

    @MetaGenerator.Key("int")
    public static final String OPT_GOLDEN_LICENSE = "goldenLicenseKey";

    /**
     * Stored and read as a String under "goldenLicenseKey", null when absent.
     */
    public String getGoldenLicense() {
        return shared.getString(OPT_GOLDEN_LICENSE, null);
    }

    public void setGoldenLicense(String goldenLicenseKey) {
        commit(shared.edit().putString(OPT_GOLDEN_LICENSE, goldenLicenseKey));
    }

    public void clearGoldenLicense() {
        commit(shared.edit().remove(OPT_GOLDEN_LICENSE));
    }

    @MetaGenerator.Key("Boolean")
    public static final String OPT_IGNORE_404 = "ignore404";

    /**
     * Defaults to false; the Boolean cast needs a Boolean back, matching the "boolean" type word
     * used by setIgnore404.
     */
    public boolean ignore404() {
        return (Boolean) SettingsProvider.get(this.context, OPT_IGNORE_404, "boolean", false);
    }

    public void setIgnore404(boolean ignore404) {
        SettingsProvider.insert(this.context, OPT_IGNORE_404, "boolean", ignore404);
    }

    public void removeIgnore404() {
        SettingsProvider.delete(this.context, OPT_IGNORE_404);
    }

    @MetaGenerator.Key("boolean")
    public static final String OPT_LAST_ARCHIVE_EXPORT_SETTINGS = "lastArchiveExportSettings";

    /**
     * Defaults to -1 rather than 0, so a stored 0 still counts as a saved choice. The value goes
     * through getInt and putInt.
     */
    public int getLastArchiveExportSettings() {
        return shared.getInt(OPT_LAST_ARCHIVE_EXPORT_SETTINGS, -1);
    }

    public void setLastArchiveExportSettings(int lastArchiveExportSettings) {
        commit(shared.edit().putInt(OPT_LAST_ARCHIVE_EXPORT_SETTINGS, lastArchiveExportSettings));
    }

    public void removeLastArchiveExportSettings() {
        commit(shared.edit().remove(OPT_LAST_ARCHIVE_EXPORT_SETTINGS));
    }

    @MetaGenerator.Key("Long")
    public static final String OPT_LAST_ARCHIVE_TIME = "lastArchiveTime";

    /**
     * 0 until setLastArchiveTime stores a value.
     */
    public long getLastArchiveTime() {
        return shared.getLong(OPT_LAST_ARCHIVE_TIME, 0);
    }

    public void setLastArchiveTime(long lastArchiveTime) {
        commit(shared.edit().putLong(OPT_LAST_ARCHIVE_TIME, lastArchiveTime));
    }

    public void removeLastArchiveTime() {
        commit(shared.edit().remove(OPT_LAST_ARCHIVE_TIME));
    }

    @MetaGenerator.Key("Long")
    public static final String OPT_LAST_BOOT = "lastBoot";

    /**
     * 0 until setLastBoot stores a value; removeLastBoot returns it to 0.
     */
    public long getLastBoot() {
        return shared.getLong(OPT_LAST_BOOT, 0L);
    }

    public void setLastBoot(long lastBoot) {
        commit(shared.edit().putLong(OPT_LAST_BOOT, lastBoot));
    }

    public void removeLastBoot() {
        commit(shared.edit().remove(OPT_LAST_BOOT));
    }

    @MetaGenerator.Key("Long")
    public static final String OPT_LAST_LICENSE_NOTIFICATION = "lastLicenseNotification";

    public long getLastLicenseNotification() {
        // The Long cast and unboxing need a Long back. setLastLicenseNotification inserts with the
        // "long" type word and a long argument to match.
        return (Long) SettingsProvider.get(this.context, OPT_LAST_LICENSE_NOTIFICATION, "long", 0L);
    }

    public void setLastLicenseNotification(long lastLicenseNotification) {
        SettingsProvider.insert(this.context, OPT_LAST_LICENSE_NOTIFICATION, "long", lastLicenseNotification);
    }

    public void removeLastLicenseNotification() {
        SettingsProvider.delete(this.context, OPT_LAST_LICENSE_NOTIFICATION);
    }

    @MetaGenerator.Key("String")
    public static final String LAST_SERVER_SIDE_LICENSE = "lastserverlicense";

    /**
     * Null until set, because getString is given null as the default.
     */
    public String getLastServerSideLicense() {
        return shared.getString(LAST_SERVER_SIDE_LICENSE, null);
    }

    public void setLastServerSideLicense(String lastserverlicense) {
        commit(shared.edit().putString(LAST_SERVER_SIDE_LICENSE, lastserverlicense));
    }

    public void removeLastserverlicense() {
        commit(shared.edit().remove(LAST_SERVER_SIDE_LICENSE));
    }

    @MetaGenerator.Key("int")
    public static final String OPT_LAST_TRANSFER_EXPORT_SETTINGS = "lastTransferExportSettings";

    /**
     * Uses the same -1 default as the archive settings, so 0 stays a real stored value.
     */
    public int getLastTransferExportSettings() {
        return shared.getInt(OPT_LAST_TRANSFER_EXPORT_SETTINGS, -1);
    }

    public void setLastTransferExportSettings(int lastTransferExportSettings) {
        commit(shared.edit().putInt(OPT_LAST_TRANSFER_EXPORT_SETTINGS, lastTransferExportSettings));
    }

    public void removeLastTransferExportSettings() {
        commit(shared.edit().remove(OPT_LAST_TRANSFER_EXPORT_SETTINGS));
    }

    @MetaGenerator.Key("int")
    public static final String OPT_LAST_TRANSFER_IMPORT_SETTINGS = "lastTransferImportSettings";

    /**
     * Also -1 when absent, kept apart from the export value under its own key.
     */
    public int getLastTransferImportSettings() {
        return shared.getInt(OPT_LAST_TRANSFER_IMPORT_SETTINGS, -1);
    }

    public void setLastTransferImportSettings(int lastTransferImportSettings) {
        commit(shared.edit().putInt(OPT_LAST_TRANSFER_IMPORT_SETTINGS, lastTransferImportSettings));
    }

    public void removeLastTransferImportSettings() {
        commit(shared.edit().remove(OPT_LAST_TRANSFER_IMPORT_SETTINGS));
    }

    @MetaGenerator.Key("Long")
    public static final String OPT_LAST_UPDATE_CHECK = "lastUpdateCheck";

    /**
     * 0 until setLastUpdateCheckTime has run once. For example, with nothing stored, the current
     * time minus this value equals the current time itself.
     */
    public long getLastUpdateCheckTime() {
        return shared.getLong(OPT_LAST_UPDATE_CHECK, 0);
    }

    /**
     * Takes no argument and stores the current wall-clock time in epoch milliseconds, so changing
     * the device clock shifts later comparisons against it.
     */
    public void setLastUpdateCheckTime() {
        commit(shared.edit().putLong(OPT_LAST_UPDATE_CHECK, System.currentTimeMillis()));
    }

    public void removeLastUpdateCheck() {
        commit(shared.edit().remove(OPT_LAST_UPDATE_CHECK));
    }

    @MetaGenerator.Key("int")
    public static final String OPT_LAST_VC = "lastVC";

    /**
     * 0 when absent.
     */
    public int getLastVC() {
        return shared.getInt(OPT_LAST_VC, 0);
    }

    public void setLastVC(int lastVC) {
        commit(shared.edit().putInt(OPT_LAST_VC, lastVC));
    }

    public void removeLastVC() {
        commit(shared.edit().remove(OPT_LAST_VC));
    }

    @MetaGenerator.Key("int")
    public static final String OPT_LICENSE_RESETTED = "licenseResetted";

    /**
     * 0 when absent; setLicenseResettedVersion overwrites whatever int was stored before.
     */
    public int getLicenseResettedVersion() {
        return shared.getInt(OPT_LICENSE_RESETTED, 0);
    }

    public void setLicenseResettedVersion(int licenseResetted) {
        commit(shared.edit().putInt(OPT_LICENSE_RESETTED, licenseResetted));
    }

    public void removeLicenseResetted() {
        commit(shared.edit().remove(OPT_LICENSE_RESETTED));
    }

    @MetaGenerator.Key("Boolean")
    public static final String OPT_LOCAL_ACCOUNT_MIGRATED = "localCalendarsMigrated";

    /**
     * Defaults to false. setLocalAccountsMigrated only ever stores true, so
     * removeLocalCalendarsMigrated is the only way back to false.
     */
    public boolean isLocalAccountsMigrated() {
        return shared.getBoolean(OPT_LOCAL_ACCOUNT_MIGRATED, false);
    }

    public void setLocalAccountsMigrated() {
        commit(shared.edit().putBoolean(OPT_LOCAL_ACCOUNT_MIGRATED, true));
    }

    public void removeLocalCalendarsMigrated() {
        commit(shared.edit().remove(OPT_LOCAL_ACCOUNT_MIGRATED));
    }

    @MetaGenerator.Key("Boolean")
    public static final String OPT_LOCAL_ACCOUNT_SYNC_EVENTS_MIGRATED = "localCalendarsSyncEventMigrated";

    /**
     * Same pattern under its own key: false by default, and the setter writes true only.
     */
    public boolean isLocalAccountsSyncEventsMigrated() {
        return shared.getBoolean(OPT_LOCAL_ACCOUNT_SYNC_EVENTS_MIGRATED, false);
    }

    public void setLocalAccountsSyncEventsMigrated() {
        commit(shared.edit().putBoolean(OPT_LOCAL_ACCOUNT_SYNC_EVENTS_MIGRATED, true));
    }

    public void removeLocalCalendarsSyncEventMigrated() {
        commit(shared.edit().remove(OPT_LOCAL_ACCOUNT_SYNC_EVENTS_MIGRATED));
    }

    @MetaGenerator.Key("boolean")
    public static final String LOG_BODY = "logBody";

    /**
     * Defaults to false, as do the event, header, participant and reminder logging flags that
     * follow. All five are kept in SettingsProvider.
     */
    public boolean isLogBody() {
        return (Boolean) SettingsProvider.get(this.context, LOG_BODY, "boolean", false);
    }

    public void setLogBody(boolean logBody) {
        SettingsProvider.insert(this.context, LOG_BODY, "boolean", logBody);
    }

    public void removeLogBody() {
        SettingsProvider.delete(this.context, LOG_BODY);
    }

    @MetaGenerator.Key("boolean")
    public static final String LOG_EVENTS = "logEvents";

    public boolean isLogEvents() {
        return (Boolean) SettingsProvider.get(this.context, LOG_EVENTS, "boolean", false);
    }

    public void setLogEvents(boolean logEvents) {
        SettingsProvider.insert(this.context, LOG_EVENTS, "boolean", logEvents);
    }

    public void removeLogEvents() {
        SettingsProvider.delete(this.context, LOG_EVENTS);
    }

    @MetaGenerator.Key("boolean")
    public static final String LOG_HEADERS = "logHeaders";

    public boolean isLogHeaders() {
        return (Boolean) SettingsProvider.get(this.context, LOG_HEADERS, "boolean", false);
    }

    public void setLogHeaders(boolean logHeaders) {
        SettingsProvider.insert(this.context, LOG_HEADERS, "boolean", logHeaders);
    }

    public void removeLogHeaders() {
        SettingsProvider.delete(this.context, LOG_HEADERS);
    }

    @MetaGenerator.Key("boolean")
    public static final String LOG_PARTICIPANTS = "logParticipants";

    public boolean isLogParticipants() {
        return (Boolean) SettingsProvider.get(this.context, LOG_PARTICIPANTS, "boolean", false);
    }

    public void setLogParticipants(boolean logParticipants) {
        SettingsProvider.insert(this.context, LOG_PARTICIPANTS, "boolean", logParticipants);
    }

    public void removeLogParticipants() {
        SettingsProvider.delete(this.context, LOG_PARTICIPANTS);
    }

    @MetaGenerator.Key("boolean")
    public static final String LOG_REMINDERS = "logReminders";

    public boolean isLogReminders() {
        return (Boolean) SettingsProvider.get(this.context, LOG_REMINDERS, "boolean", false);
    }

    public void setLogReminders(boolean logReminders) {
        SettingsProvider.insert(this.context, LOG_REMINDERS, "boolean", logReminders);
    }

    public void removeLogReminders() {
        SettingsProvider.delete(this.context, LOG_REMINDERS);
    }

    @MetaGenerator.Key("Boolean")
    public static final String OPT_NOTIFICATION_POST_PERMISSION_ASKED = "notificationPostPermissionAsked";

    /**
     * Defaults to false; the setter accepts either value.
     */
    public boolean isNotificationPostPermissionAsked() {
        return shared.getBoolean(OPT_NOTIFICATION_POST_PERMISSION_ASKED, false);
    }

    public void setNotificationPostPermissionAsked(boolean notificationPostPermissionAsked) {
        commit(shared.edit().putBoolean(OPT_NOTIFICATION_POST_PERMISSION_ASKED, notificationPostPermissionAsked));
    }

    public void removeNotificationPostPermissionAsked() {
        commit(shared.edit().remove(OPT_NOTIFICATION_POST_PERMISSION_ASKED));
    }

    @MetaGenerator.Key("Boolean")
    public static final String OPT_ONE_CLICK_AUTO_CLOSE = "oneClickAutoClose";

    /**
     * Defaults to false in the shared file.
     */
    public boolean isOneClickAutoClose() {
        return shared.getBoolean(OPT_ONE_CLICK_AUTO_CLOSE, false);
    }

    public void setOneClickAutoClose(boolean oneClickAutoClose) {
        commit(shared.edit().putBoolean(OPT_ONE_CLICK_AUTO_CLOSE, oneClickAutoClose));
    }

    public void removeOneClickAutoClose() {
        commit(shared.edit().remove(OPT_ONE_CLICK_AUTO_CLOSE));
    }

    @MetaGenerator.Key("Boolean")
    public static final String USE_ONE_CLICK_IMPORT = "oneclickImport";

    /**
     * Defaults to false; the key string is "oneclickImport".
     */
    public boolean useOneClickImport() {
        return shared.getBoolean(USE_ONE_CLICK_IMPORT, false);
    }

    public void setUseOneClickImport(boolean oneclickImport) {
        commit(shared.edit().putBoolean(USE_ONE_CLICK_IMPORT, oneclickImport));
    }

    public void removeOneclickImport() {
        commit(shared.edit().remove(USE_ONE_CLICK_IMPORT));
    }

    @MetaGenerator.Key("long")
    public static final String ONE_CLICK_REMINDER = "oneclickReminder";

    /**
     * Long value with default 0, stored separately from the default reminder under
     * "defaultReminder".
     */
    public long getOneClickReminder() {
        return shared.getLong(ONE_CLICK_REMINDER, 0);
    }

    public void setOneClickReminder(long oneclickReminder) {
        commit(shared.edit().putLong(ONE_CLICK_REMINDER, oneclickReminder));
    }

    public void removeOneclickReminder() {
        commit(shared.edit().remove(ONE_CLICK_REMINDER));
    }

    @MetaGenerator.Key("Int")
    public static final String OPT_PLANNER_OR_IMPORT = "plannerOrImport";

    /**
     * 0 when absent; the int goes through getInt and putInt.
     */
    public int getPlannerOrImport() {
        return shared.getInt(OPT_PLANNER_OR_IMPORT, 0);
    }

    public void setPlannerOrImport(int plannerOrImport) {
        commit(shared.edit().putInt(OPT_PLANNER_OR_IMPORT, plannerOrImport));
    }

    public void removePlannerOrImport() {
        commit(shared.edit().remove(OPT_PLANNER_OR_IMPORT));
    }

    @MetaGenerator.Key("Int")
    public static final String OPT_READ_TIMEOUT = "readTimeout";

    public int getReadTimeout() {
        // 90000 is the fallback handed to the provider, against 15000 for connect and 45000 for
        // write.
        return (Integer) SettingsProvider.get(this.context, OPT_READ_TIMEOUT, "int", 90000);
    }

    public void setReadTimeout(int readTimeout) {
        SettingsProvider.insert(this.context, OPT_READ_TIMEOUT, "int", readTimeout);
    }

    public void removeReadTimeout() {
        SettingsProvider.delete(this.context, OPT_READ_TIMEOUT);
    }

    @MetaGenerator.Key("Boolean")
    public static final String OPT_SHOW_PULL_TO_REFRESH_CALDAV_INFO = "showPullToRefreshCalDAVInfo";

    public boolean isShowPullToRefreshCalDAVInfo() {
        // Defaults to true, as do the planner export, import and transfer variants below, so each
        // hint shows until its own key is set to false.
        return shared.getBoolean(OPT_SHOW_PULL_TO_REFRESH_CALDAV_INFO, true);
    }

    public void setShowPullToRefreshCalDAVInfo(boolean showPullToRefreshCalDAVInfo) {
        commit(shared.edit().putBoolean(OPT_SHOW_PULL_TO_REFRESH_CALDAV_INFO, showPullToRefreshCalDAVInfo));
    }

    public void removeShowPullToRefreshCalDAVInfo() {
        commit(shared.edit().remove(OPT_SHOW_PULL_TO_REFRESH_CALDAV_INFO));
    }

    @MetaGenerator.Key("Boolean")
    public static final String OPT_SHOW_PULL_TO_REFRESH_PLANNER_EXPORT_INFO = "showPullToRefreshPlannerExportInfo";

    public boolean isShowPullToRefreshPlannerExportInfo() {
        return shared.getBoolean(OPT_SHOW_PULL_TO_REFRESH_PLANNER_EXPORT_INFO, true);
    }

    public void setShowPullToRefreshPlannerExportInfo(boolean showPullToRefreshPlannerExportInfo) {
        commit(shared.edit().putBoolean(OPT_SHOW_PULL_TO_REFRESH_PLANNER_EXPORT_INFO, showPullToRefreshPlannerExportInfo));
    }

    public void removeShowPullToRefreshPlannerExportInfo() {
        commit(shared.edit().remove(OPT_SHOW_PULL_TO_REFRESH_PLANNER_EXPORT_INFO));
    }

    @MetaGenerator.Key("Boolean")
    public static final String OPT_SHOW_PULL_TO_REFRESH_PLANNER_IMPORT_INFO = "showPullToRefreshPlannerImportInfo";

    public boolean isShowPullToRefreshPlannerImportInfo() {
        return shared.getBoolean(OPT_SHOW_PULL_TO_REFRESH_PLANNER_IMPORT_INFO, true);
    }

    public void setShowPullToRefreshPlannerImportInfo(boolean showPullToRefreshPlannerImportInfo) {
        commit(shared.edit().putBoolean(OPT_SHOW_PULL_TO_REFRESH_PLANNER_IMPORT_INFO, showPullToRefreshPlannerImportInfo));
    }

    public void removeShowPullToRefreshPlannerImportInfo() {
        commit(shared.edit().remove(OPT_SHOW_PULL_TO_REFRESH_PLANNER_IMPORT_INFO));
    }

    @MetaGenerator.Key("Boolean")
    public static final String OPT_SHOW_PULL_TO_REFRESH_PLANNER_TRANSFER_INFO = "showPullToRefreshPlannerTransferInfo";

    public boolean isShowPullToRefreshPlannerTransferInfo() {
        return shared.getBoolean(OPT_SHOW_PULL_TO_REFRESH_PLANNER_TRANSFER_INFO, true);
    }

    public void setShowPullToRefreshPlannerTransferInfo(boolean showPullToRefreshPlannerTransferInfo) {
        commit(shared.edit().putBoolean(OPT_SHOW_PULL_TO_REFRESH_PLANNER_TRANSFER_INFO, showPullToRefreshPlannerTransferInfo));
    }

    public void removeShowPullToRefreshPlannerTransferInfo() {
        commit(shared.edit().remove(OPT_SHOW_PULL_TO_REFRESH_PLANNER_TRANSFER_INFO));
    }

    @MetaGenerator.Key("Boolean")
    public static final String OPT_SHOW_RATING = "rating";

    /**
     * Defaults to true. Storing false hides the dialog, while storing true or calling
     * clearShowRating shows it again.
     */
    public boolean showRatingDialog() {
        return shared.getBoolean(OPT_SHOW_RATING, true);
    }

    public void setShowRatingDialog(boolean rating) {
        commit(shared.edit().putBoolean(OPT_SHOW_RATING, rating));
    }

    public void clearShowRating() {
        commit(shared.edit().remove(OPT_SHOW_RATING));
    }

    @MetaGenerator.Key("Boolean")
    public static final String SHOW_VENDOR_SPECIFIC_DIALOG = "showVendorSpecificDialog";

    /**
     * Defaults to true in the shared file.
     */
    public boolean isShowVendorSpecificDialog() {
        return shared.getBoolean(SHOW_VENDOR_SPECIFIC_DIALOG, true);
    }

    public void setShowVendorSpecificDialog(boolean showVendorSpecificDialog) {
        commit(shared.edit().putBoolean(SHOW_VENDOR_SPECIFIC_DIALOG, showVendorSpecificDialog));
    }

    public void removeShowVendorSpecificDialog() {
        commit(shared.edit().remove(SHOW_VENDOR_SPECIFIC_DIALOG));
    }

    @MetaGenerator.Key("boolean")
    public static final String SKIP_INSERT_CHECK = "skipInsertCheck";

    public boolean isSkipInsertCheck() {
        // Unlike the other provider flags here, this defaults to true, so the check is skipped
        // unless false is stored.
        return (Boolean) SettingsProvider.get(this.context, SKIP_INSERT_CHECK, "boolean", true);
    }

    public void setSkipInsertCheck(boolean skipInsertCheck) {
        SettingsProvider.insert(this.context, SKIP_INSERT_CHECK, "boolean", skipInsertCheck);
    }

    public void removeSkipInsertCheck() {
        SettingsProvider.delete(this.context, SKIP_INSERT_CHECK);
    }

    @MetaGenerator.Key("String")
    public static final String OPTION_START_ALL = "startAll";

    /**
     * Null until set; the value is returned as written.
     */
    public String getStartAll() {
        return shared.getString(OPTION_START_ALL, null);
    }

    public void setStartAll(String startAll) {
        commit(shared.edit().putString(OPTION_START_ALL, startAll));
    }

    public void removeStartAll() {
        commit(shared.edit().remove(OPTION_START_ALL));
    }

    @MetaGenerator.Key("Boolean")
    public static final String STORE_OVERVIEW_CALDAV = "storeOverviewCalDAV";

    public boolean isStoreOverviewCalDAV() {
        // Defaults to false, as do the three planner variants that follow, all kept in
        // SettingsProvider. Their stored keys use "Planned" even though the constants say PLANNER.
        return (Boolean) SettingsProvider.get(this.context, STORE_OVERVIEW_CALDAV, "boolean", false);
    }

    public void setStoreOverviewCalDAV(boolean storeOverviewCalDAV) {
        SettingsProvider.insert(this.context, STORE_OVERVIEW_CALDAV, "boolean", storeOverviewCalDAV);
    }

    public void removeStoreOverviewCalDAV() {
        SettingsProvider.delete(this.context, STORE_OVERVIEW_CALDAV);
    }

    @MetaGenerator.Key("Boolean")
    public static final String STORE_OVERVIEW_PLANNER_EXPORT = "storeOverviewPlannedExport";

    public boolean isStoreOverviewPlannedExport() {
        return (Boolean) SettingsProvider.get(this.context, STORE_OVERVIEW_PLANNER_EXPORT, "boolean", false);
    }

    public void setStoreOverviewPlannedExport(boolean storeOverviewPlannerExport) {
        SettingsProvider.insert(this.context, STORE_OVERVIEW_PLANNER_EXPORT, "boolean", storeOverviewPlannerExport);
    }

    public void removeStoreOverviewPlannedExport() {
        SettingsProvider.delete(this.context, STORE_OVERVIEW_PLANNER_EXPORT);
    }

    @MetaGenerator.Key("Boolean")
    public static final String STORE_OVERVIEW_PLANNER_IMPORT = "storeOverviewPlannedImport";

    public boolean isStoreOverviewPlannedImport() {
        return (Boolean) SettingsProvider.get(this.context, STORE_OVERVIEW_PLANNER_IMPORT, "boolean", false);
    }

    public void setStoreOverviewPlannedImport(boolean storeOverviewPlannerImport) {
        SettingsProvider.insert(this.context, STORE_OVERVIEW_PLANNER_IMPORT, "boolean", storeOverviewPlannerImport);
    }

    public void removeStoreOverviewPlannedImport() {
        SettingsProvider.delete(this.context, STORE_OVERVIEW_PLANNER_IMPORT);
    }

    @MetaGenerator.Key("Boolean")
    public static final String STORE_OVERVIEW_PLANNER_TRANSFER = "storeOverviewPlannedTransfer";

    public boolean isStoreOverviewPlannedTransfer() {
        return (Boolean) SettingsProvider.get(this.context, STORE_OVERVIEW_PLANNER_TRANSFER, "boolean", false);
    }

    public void setStoreOverviewPlannedTransfer(boolean storeOverviewPlannerTransfer) {
        SettingsProvider.insert(this.context, STORE_OVERVIEW_PLANNER_TRANSFER, "boolean", storeOverviewPlannerTransfer);
    }

    public void removeStoreOverviewPlannedTransfer() {
        SettingsProvider.delete(this.context, STORE_OVERVIEW_PLANNER_TRANSFER);
    }

    @MetaGenerator.Key("String")
    public static final String OPT_STORED_WLANS = "storedWLANs";

    public String getStoredWLANs() {
        // Passes the two-character text "[]" as the default instead of null, unlike the other
        // String settings here.
        return (String) SettingsProvider.get(this.context, OPT_STORED_WLANS, "String", "[]");
    }

    public void setStoredWLANs(String storedWLANs) {
        SettingsProvider.insert(this.context, OPT_STORED_WLANS, "String", storedWLANs);
    }

    public void removeStoredWLANs() {
        SettingsProvider.delete(this.context, OPT_STORED_WLANS);
    }

    @MetaGenerator.Key("boolean")
    public static final String SUPPORT_DEPRECATED_CIPHERS = "supportDeprecatedCiphers";

    public boolean isSupportDeprecatedCiphers() {
        // Defaults to false through SettingsProvider.
        return (Boolean) SettingsProvider.get(this.context, SUPPORT_DEPRECATED_CIPHERS, "boolean", false);
    }

    public void setSupportDeprecatedCiphers(boolean supportDeprecatedCiphers) {
        SettingsProvider.insert(this.context, SUPPORT_DEPRECATED_CIPHERS, "boolean", supportDeprecatedCiphers);
    }

    public void removeSupportDeprecatedCiphers() {
        SettingsProvider.delete(this.context, SUPPORT_DEPRECATED_CIPHERS);
    }

    @MetaGenerator.Key("Boolean")
    public static final String OPT_TAGS_MIRGRATED = "tagsMirgrated";

    public boolean isTagsMirgrated() {
        // The key string is spelled "tagsMirgrated", and that spelling is what is stored; defaults
        // to false.
        return (Boolean) SettingsProvider.get(this.context, OPT_TAGS_MIRGRATED, "boolean", false);
    }

    public void setTagsMirgrated(boolean tagsMirgrated) {
        SettingsProvider.insert(this.context, OPT_TAGS_MIRGRATED, "boolean", tagsMirgrated);
    }

    public void removeTagsMirgrated() {
        SettingsProvider.delete(this.context, OPT_TAGS_MIRGRATED);
    }

    @MetaGenerator.Key("String")
    public static final String OPT_TIMEZONE_MAPPINGS = "timezonemappings";

    public String getTimezonemappings() {
        // Can return null, since null is the default passed and the String cast allows it.
        return (String) SettingsProvider.get(this.context, OPT_TIMEZONE_MAPPINGS, "String", null);
    }

    public void setTimezonemappings(String timezonemappings) {
        SettingsProvider.insert(this.context, OPT_TIMEZONE_MAPPINGS, "String", timezonemappings);
    }

    public void clearTimeZoneMappings() {
        SettingsProvider.delete(this.context, OPT_TIMEZONE_MAPPINGS);
    }

    @MetaGenerator.Key("boolean")
    public static final String OPT_UPDATE_CHECK_ENABLED = "updateCheckEnabled";

    public boolean isUpdateCheckEnabled() {
        // Defaults to true in the shared file, so update checks stay enabled until false is
        // stored.
        return shared.getBoolean(OPT_UPDATE_CHECK_ENABLED, true);
    }

    public void setUpdateCheckEnabled(boolean updateCheckEnabled) {
        commit(shared.edit().putBoolean(OPT_UPDATE_CHECK_ENABLED, updateCheckEnabled));
    }

    public void removeUpdateCheckEnabled() {
        commit(shared.edit().remove(OPT_UPDATE_CHECK_ENABLED));
    }

    @MetaGenerator.Key("String")
    public static final String OPT_USERAGENT = "userAgent";

    public String getUserAgent() {
        // Null unless a value has been inserted, given the null default passed to the provider.
        return (String) SettingsProvider.get(this.context, OPT_USERAGENT, "String", null);
    }

    public void setUserAgent(String userAgent) {
        SettingsProvider.insert(this.context, OPT_USERAGENT, "String", userAgent);
    }

    public void removeUserAgent() {
        SettingsProvider.delete(this.context, OPT_USERAGENT);
    }

    @MetaGenerator.Key("boolean")
    public static final String USE_ERROR_NOTIFICATIONS_EXPORT = "errornotifications_export";

    /**
     * "errornotifications_export" is its own entry, so removing or changing "errornotifications"
     * leaves this one as it was. Defaults to true.
     */
    public boolean useErrorNotificationsExport() {
        return (Boolean) SettingsProvider.get(this.context, USE_ERROR_NOTIFICATIONS_EXPORT, "boolean", true);
    }

    public void setUseErrorNotificationsExport(boolean errornotificationsExport) {
        SettingsProvider.insert(this.context, USE_ERROR_NOTIFICATIONS_EXPORT, "boolean", errornotificationsExport);
    }

    public void clearUseErrorNotificationsExport() {
        SettingsProvider.delete(this.context, USE_ERROR_NOTIFICATIONS_EXPORT);
    }

    @MetaGenerator.Key("boolean")
    public static final String USE_ERROR_NOTIFICATIONS_TRANSFER = "errornotifications_transfer";

    /**
     * Independent of the export variant, under "errornotifications_transfer"; defaults to true.
     */
    public boolean useErrorNotificationsTransfer() {
        return (Boolean) SettingsProvider.get(this.context, USE_ERROR_NOTIFICATIONS_TRANSFER, "boolean", true);
    }

    public void setUseErrorNotificationsTransfer(boolean errornotificationsTransfer) {
        SettingsProvider.insert(this.context, USE_ERROR_NOTIFICATIONS_TRANSFER, "boolean", errornotificationsTransfer);
    }

    public void clearUseErrorNotificationsTransfer() {
        SettingsProvider.delete(this.context, USE_ERROR_NOTIFICATIONS_TRANSFER);
    }

    @MetaGenerator.Key("boolean")
    public static final String USE_NOTIFICATIONS = "notifications";

    /**
     * "notifications", "notifications_export" and "notifications_transfer" are three separate
     * keys, each defaulting to true.
     */
    public boolean useNotifications() {
        return (Boolean) SettingsProvider.get(this.context, USE_NOTIFICATIONS, "boolean", true);
    }

    public void setUseNotifications(boolean notifications) {
        SettingsProvider.insert(this.context, USE_NOTIFICATIONS, "boolean", notifications);
    }

    public void clearUseNotifications() {
        SettingsProvider.delete(this.context, USE_NOTIFICATIONS);
    }

    @MetaGenerator.Key("boolean")
    public static final String USE_NOTIFICATIONS_EXPORT = "notifications_export";

    public boolean useNotificationsExport() {
        return (Boolean) SettingsProvider.get(this.context, USE_NOTIFICATIONS_EXPORT, "boolean", true);
    }

    public void setUseNotificationsExport(boolean notificationsExport) {
        SettingsProvider.insert(this.context, USE_NOTIFICATIONS_EXPORT, "boolean", notificationsExport);
    }

    public void clearUseNotificationsExport() {
        SettingsProvider.delete(this.context, USE_NOTIFICATIONS_EXPORT);
    }

    @MetaGenerator.Key("boolean")
    public static final String USE_NOTIFICATIONS_TRANSFER = "notifications_transfer";

    public boolean useNotificationsTransfer() {
        return (Boolean) SettingsProvider.get(this.context, USE_NOTIFICATIONS_TRANSFER, "boolean", true);
    }

    public void setUseNotificationsTransfer(boolean notificationsTransfer) {
        SettingsProvider.insert(this.context, USE_NOTIFICATIONS_TRANSFER, "boolean", notificationsTransfer);
    }

    public void clearUseNotificationsTransfer() {
        SettingsProvider.delete(this.context, USE_NOTIFICATIONS_TRANSFER);
    }

    @MetaGenerator.Key("Int")
    public static final String OPT_WRITE_TIMEOUT = "writeTimeout";

    public int getWriteTimeout() {
        // 45000 is the fallback handed to the provider; the Integer cast relies on
        // setWriteTimeout's "int" type word.
        return (Integer) SettingsProvider.get(this.context, OPT_WRITE_TIMEOUT, "int", 45000);
    }

    public void setWriteTimeout(int writeTimeout) {
        SettingsProvider.insert(this.context, OPT_WRITE_TIMEOUT, "int", writeTimeout);
    }

    public void removeWriteTimeout() {
        SettingsProvider.delete(this.context, OPT_WRITE_TIMEOUT);
    }
}
