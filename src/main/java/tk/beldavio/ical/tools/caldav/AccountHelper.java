/*
 * Manages the app's sync accounts in Android's AccountManager, keeping each account's user data
 * (settings JSON, calendar info JSON, numeric ID, retry counter) consistent with the app's
 * schedule database and the device's Android calendars. Reads go through getUserData with
 * fallbacks: stored settings JSON falls back to individual older keys, and calendar infos are read
 * as JSON or else as a comma separated list. The three-argument updateCalendarInfos is the central
 * reconciliation step: it compares stored and given infos, deletes schedules and calendars for
 * dropped ones, inserts or updates Android calendars for the rest, stores the list and may remove
 * the account. Account creation, deletion and updateAccount build on that step or on the same user
 * data stores.
 */
package tk.beldavio.ical.tools.caldav;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import app.resources.ResourceIds;

import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Interval;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.SyncAccountContainer;
import tk.beldavio.ical.model.SyncAccountSettings;
import tk.beldavio.ical.model.WlanItem;
import tk.beldavio.ical.model.caldav.CalDavCalendarWrapper;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.views.network.NetworkTypeWidget;

import app.support.CalendarTools;
import app.ui2.AppConstants;

public class AccountHelper {

    /**
     * Older interval setting in milliseconds, read only when KEY_INTERVAL_NEW is empty.
     */
    public static final String KEY_INTERVAL = "interval";

    public static final String KEY_INTERVAL_NEW = "intervalNew";

    public static final String KEY_USERNAME = "username";

    public static final String KEY_FORGET_CTAG = "forgetCTag";

    public static final String KEY_ALLOW_EMAIL_REMINDERS = "allowEmailReminders";

    public static final String KEY_NETWORK_TYPE = "networkType";

    public static final String KEY_NETWORK_PINNING = "networkPinning";

    /**
     * The stored value may be JSON or the older comma separated format; both are handled by the
     * static getCalendarInfos.
     */
    public static final String KEY_CALENDAR_INFOS = "uris";

    public static final String KEY_CALENDAR_BASE_URL = "baseuri";

    public static final String KEY_NAME = "name";

    public static final String KEY_IGNORE_EMPTY_EVENT_BODY = "ignoreEmptyEventBody";

    public static final String KEY_USE_LEGACY_ORGANIZER = "useLegacyOrganizer";

    public static final String KEY_IO_RETRIES = "ioretries";

    public static final String KEY_SYNC_SETTINGS = "syncSettings";

    /**
     * Private, but getAllKeys still reports its value because it also collects private static
     * fields whose names start with "KEY".
     */
    private static final String KEY_ID = "accountId";

    private static final Logger LOGGER = LoggerFactory.getLogger("tk.beldavio.ical.tools.caldav.AccountHelper");

    /**
     * Equals the 99999 start value in getId plus one, so the first ID that getId hands out is this
     * value.
     */
    public static final int FIRST_ID = 100000;

    private final Database database;

    private final AccountManager manager;

    private final Context context;

    /**
     * All account reads and writes go through the AccountManager for this context; the Database
     * instance is used for schedule lookups, saves and deletes.
     */
    public AccountHelper(Context context) {
        this.manager = AccountManager.get(context);
        this.context = context;
        database = Database.getInstance(context);
    }

    /**
     * Stored as an integer flag; any stored value above 0 means true, and a missing or non-numeric
     * value means false.
     */
    private boolean allowEmailReminders(Account account) {
        return getInt(account, KEY_ALLOW_EMAIL_REMINDERS, 0) > 0;
    }

    /**
     * Initial user data for a new account; settings stored under these keys are read back by
     * getSettings only when no settings JSON exists.
     */
    private static Bundle createBundle(String baseurl, String username) {
        final Bundle result = new Bundle();
        result.putString(KEY_USERNAME, username);
        result.putString(KEY_CALENDAR_BASE_URL, baseurl);
        return result;
    }

    /**
     * Matches by account name only, ignoring the type; returns the first match or null if none
     * matches.
     */
    public static Account find(final List<Account> accounts, final Account accountToFind) {
        for (Account account : accounts) {
            if (account.name.equals(accountToFind.name)) {
                return account;
            }
        }
        return null;
    }

    /**
     * Collects the values of every static field whose name starts with "KEY", private ones
     * included, in the order reflection returns them. A field whose value cannot be read is
     * skipped without logging.
     */
    public static List<String> getAllKeys() {
        final List<String> result = new ArrayList<>();
        for (final Field currentField : AccountHelper.class.getDeclaredFields()) {
            if (Modifier.isStatic(currentField.getModifiers()) && currentField.getName().startsWith("KEY")) {
                currentField.setAccessible(true);
                try {
                    // The receiver argument is ignored for static fields, so passing the class
                    // object works here.
                    result.add(currentField.get(AccountHelper.class).toString());
                } catch (final Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * Chooses which name and color to apply to a calendar: when the local calendar is set to
     * ignore remote property changes, its own display name and color win; otherwise those of the
     * given CalendarInfo are used.
     */
    private Pair<String, Integer> getCalendarProperties(AndroidCalendar calendar, CalendarInfo info) {
        final String displayName;
        final int color;
        if (calendar.ignoreRemotePropertyChanges()) {
            displayName = calendar.getDisplayName();
            color = calendar.getColor();
        } else {
            displayName = info.getDisplayName();
            color = info.getIntColor();
        }
        return new Pair<>(displayName, color);
    }

    /**
     * Prefers the textual interval under KEY_INTERVAL_NEW. Without it, the millisecond value under
     * KEY_INTERVAL is used, with a default of 2 * 60 * 60 * 1000 = 7,200,000 ms, which is two
     * hours.
     */
    private Interval getInterval(Account account) {
        // first try to read the new interval
        String interval = manager.getUserData(account, KEY_INTERVAL_NEW);
        if (!TextUtils.isEmpty(interval)) {
            return Interval.parse(interval);
        }
        // fallback to milliseconds read
        return Interval.fromMilliseconds(getLong(account, KEY_INTERVAL, 2 * 60 * 60 * 1000));
    }

    /**
     * Only plain digit strings are parsed, so "-5" or "12a" return the default; a digit string too
     * long for a long makes Long.parseLong throw a NumberFormatException.
     */
    private long getLong(Account account, String key, long defaultValue) {
        String value = manager.getUserData(account, key);
        if (!TextUtils.isEmpty(value) && value.matches("[0-9]+")) {
            return Long.parseLong(value);
        }
        return defaultValue;
    }

    private boolean isForgetCTag(Account account) {
        return getInt(account, KEY_FORGET_CTAG, 0) > 0;
    }

    private boolean isIgnoreEmptyEventBody(Account account) {
        return getInt(account, KEY_IGNORE_EMPTY_EVENT_BODY, 0) > 0;
    }

    private boolean isUseLegacyOrganizer(Account account) {
        return getInt(account, KEY_USE_LEGACY_ORGANIZER, 0) > 0;
    }

    /**
     * When AndroidCalendar.USE_ICAL_INSTEAD_OF_LOCAL is set, makes sure an account named
     * "icalimportexport" of the local authority type exists. If one is found it returns at once;
     * otherwise it adds the account, and a failure is only logged, never thrown.
     */
    public static void legacyAccountCreator(Context context) {
        if (AndroidCalendar.USE_ICAL_INSTEAD_OF_LOCAL) {
            AccountManager manager = AccountManager.get(context);
            final String type = AppConstants.localAuthority;
            for (Account account : manager.getAccountsByType(type)) {
                if (account.name.equals("icalimportexport")) {
                    if (account.type.equals(type)) {
                        return;
                    }
                }
            }
            try {
                manager.addAccountExplicitly(new Account("icalimportexport", type), "asdfoiweurowieruwr", null);
                LOGGER.info("Created legacy dummy account.");
            } catch (Exception e) {
                LOGGER.error("Legacy account could not be created.", e);
            }
        }
    }

    /**
     * Removes only the AccountManager entry; schedules and Android calendars are left alone, which
     * is why deleteAccount clears them first. Below API 22 the removal is started asynchronously
     * with no callback or handler.
     */
    private void removeAccountOnly(Account account) {
        if (android.os.Build.VERSION.SDK_INT >= 22) {
            manager.removeAccountExplicitly(account);
        } else {
            manager.removeAccount(account, null, null);
        }
    }

    /**
     * Settings and calendar infos are written as JSON into the initial user data, so getSettings
     * and getCalendarInfos read them back directly. This path goes through the Bundle overload,
     * creates no Android calendars, and returns null if the account cannot be added.
     */
    public Account createAccount(SyncAccountContainer accountContainer) {
        final Bundle bundle = new Bundle();
        bundle.putString(AccountHelper.KEY_CALENDAR_INFOS, new Gson().toJson(accountContainer.getCalendarInfos()));
        bundle.putString(AccountHelper.KEY_SYNC_SETTINGS, new Gson().toJson(accountContainer.getSyncAccountSettings()));
        return createAccount(accountContainer.getSyncAccountSettings().getBaseUri(),
                accountContainer.getSyncAccountSettings().getUsername(), accountContainer.getPassword(), bundle);
    }

    /**
     * The empty list goes through the overload with removeIfEmpty true, so all schedules and
     * calendars of the account are deleted before the account itself.
     */
    public void deleteAccount(Account account) {
        LOGGER.debug("Deleting account: {}", account);
        // drop all calendar infos together with their schedules and calendars
        updateCalendarInfos(account, new ArrayList<CalendarInfo>());
        removeAccountOnly(account);

    }

    /**
     * Looks for an account whose stored base URI equals url and whose stored username equals
     * username. Any exception while reading or comparing one account's settings, such as a missing
     * base URI, is logged and that account is skipped.
     */
    public Account getAccount(String url, String username) {
        for (Account account : getICalAccounts()) {
            try {
                final SyncAccountSettings settings = getSettings(account);
                if (settings.getBaseUri().equals(url)) {
                    LOGGER.debug("Found matching account url: {}", settings.getBaseUri());
                    if (username.equals(settings.getUsername())) {
                        LOGGER.debug("Found matching account username: {}", username);
                        return account;
                    }
                }
            } catch (Exception ex) {
                LOGGER.warn("Failed account request: {}/{}", account.name, account.type);
            }
        }
        return null;
    }

    /**
     * Returns null when no account carries the ID. A stored ID that is not a number makes
     * Integer.parseInt throw.
     */
    public Account getAccountById(int accountId) {
        for (Account account : manager.getAccountsByType("tk.beldavio.icalimportexport")) {
            String id = manager.getUserData(account, KEY_ID);
            if (!TextUtils.isEmpty(id) && Integer.parseInt(id) == accountId) {
                return account;
            }
        }
        return null;
    }

    public Account getAccountByName(String accountName) {
        for (Account account : manager.getAccountsByType("tk.beldavio.icalimportexport")) {
            if (TextUtils.equals(accountName, account.name)) {
                return account;
            }
        }
        return null;
    }

    /**
     * Adds the account's base URI, username and password to each stored info, taken from the
     * current settings and the AccountManager password.
     */
    public List<CalendarInfo> getCalendarInfos(final Account account) {
        SyncAccountSettings settings = getSettings(account);
        return getCalendarInfos(manager.getUserData(account, KEY_CALENDAR_INFOS), settings.getBaseUri(),
                settings.getUsername(), getPassword(account));
    }

    public int getIORetries(Account account) {
        return getInt(account, KEY_IO_RETRIES, 0);
    }

    /**
     * IDs are assigned lazily. When none is stored, the new ID is one above the highest ID among
     * all accounts of the app's type, starting from 99999. For example, with stored IDs 100000 and
     * 100003 the new ID is 100004; with none stored it is 100000. It is saved at once, so later
     * calls return the same value.
     */
    public int getId(Account account) {
        String id = manager.getUserData(account, KEY_ID);
        if (TextUtils.isEmpty(id)) {
            Account[] accounts = getICalAccounts();
            final int FIRST_ITEM_START = 99999;
            int maxId = FIRST_ITEM_START;
            for (Account existingAccount : accounts) {
                String existingId = manager.getUserData(existingAccount, KEY_ID);
                if (!TextUtils.isEmpty(existingId)) {
                    maxId = Math.max(maxId, Integer.parseInt(existingId));
                }
            }
            maxId++;
            manager.setUserData(account, KEY_ID, Integer.toString(maxId));
            return maxId;
        }
        return Integer.parseInt(id);
    }

    /**
     * The settings JSON is sanitized and then parsed with Gson. If no JSON is stored, or parsing
     * fails (logged with both strings), the settings are built from the separate per-key user
     * data, with null as the last constructor argument.
     */
    public SyncAccountSettings getSettings(Account account) {
        String syncSettings = manager.getUserData(account, KEY_SYNC_SETTINGS);
        if (!TextUtils.isEmpty(syncSettings)) {
            String sanitized = SyncAccountSettings.Companion.sanitize(syncSettings);
            try {
                return new Gson().fromJson(sanitized, SyncAccountSettings.class);
            } catch (Exception ex) {
                LOGGER.error("Loading account settings failed..." + sanitized + "->" + syncSettings, ex);
            }
        }
        return new SyncAccountSettings(getUsername(account), getInterval(account), isForgetCTag(account),
                allowEmailReminders(account), getNetworkType(account), getNetworkPinning(account), getName(account),
                isIgnoreEmptyEventBody(account), isUseLegacyOrganizer(account), getBaseUri(account), null);
    }

    /**
     * Reads settings, password and calendar infos in separate AccountManager calls; the infos
     * already carry the base URI, username and password.
     */
    public SyncAccountContainer getSyncAccountContainer(Account account) {
        SyncAccountSettings settings = getSettings(account);
        String password = getPassword(account);
        List<CalendarInfo> calendarInfos = getCalendarInfos(account);
        return new SyncAccountContainer(settings, calendarInfos, password);
    }

    /**
     * A missing or non-numeric counter counts as 0, so the first call stores "1".
     */
    public void increaseIORetries(Account account) {
        final int retries = getIORetries(account);
        manager.setUserData(account, KEY_IO_RETRIES, Integer.toString(retries + 1));
    }

    /**
     * Changes the base URI, username and password of an account. Calendar infos that moved to a
     * new full URI have their schedules and Android calendars moved with them, and the stored info
     * list is rewritten only when some URI changed. Settings and password are written in every
     * case.
     */
    public void updateAccount(Account account, String newBaseUri, String newUsername, String newPassword, final List<CalendarInfo> newInfos) {
        LOGGER.info("Updateing account…");
        // compare old entries with new ones
        List<CalendarInfo> oldCalendarInfos = getCalendarInfos(account);
        List<Pair<CalendarInfo, CalendarInfo>> changedUris = new ArrayList<>();
        SyncAccountSettings syncAccountSettings = getSettings(account);
        List<CalendarInfo> updatedCalendarInfos = new ArrayList<>();
        // Each stored info is paired with the first new info that is semantically equal. Only
        // pairs whose full URI changed are collected; every matched info is kept. Infos without a
        // match are left out.
        for (CalendarInfo oldCalendarInfo : oldCalendarInfos) {
            for (CalendarInfo newCalendarInfo : newInfos) {
                if (newCalendarInfo.equalsSemantically(oldCalendarInfo)) {
                    // Collects only semantically equal infos whose full URI differs; these pairs
                    // drive the schedule and calendar moves below.
                    if (!newCalendarInfo.getFullUri().equals(oldCalendarInfo.getFullUri())) {
                        changedUris.add(new Pair<>(oldCalendarInfo, newCalendarInfo));
                    }
                    updatedCalendarInfos.add(oldCalendarInfo);
                    break;
                }
            }
        }
        if (changedUris.size() > 0) {
            LOGGER.info("Updateing schedules…");
            // update schedule entries
            for (Pair<CalendarInfo, CalendarInfo> entry : changedUris) {
                // Schedules are found by the username stored before this update together with the
                // old URI, and are then moved to the new username and URI.
                Schedule schedule = database.getScheduleByCalendarUri(syncAccountSettings.getUsername(), entry.first.getFullUri());
                if (schedule != null) {
                    schedule.setAccountName(newUsername, entry.second.getFullUri());
                    try {
                        database.saveSchedule(schedule);
                        LOGGER.info("Schedule updated…");
                    } catch (Exception e) {
                        LOGGER.error("Schedule could not be saved.", e);
                    }
                }
            }
            LOGGER.info("Updateing android calendars…");
            for (Pair<CalendarInfo, CalendarInfo> entry : changedUris) {
                // The calendar must be looked up by the old URI before the next line overwrites it
                // on the stored info object.
                AndroidCalendar calendar = CalendarTools.findCalendarByAccount(context, account.name, account.type, entry.first.getFullUri());
                // The stored info is changed in place; it is the same object held in
                // updatedCalendarInfos, so setCalendarInfos below saves the new URI and calendar
                // home.
                entry.first.setFullUri(entry.second.getFullUri());
                entry.first.setCalendarHome(entry.second.getCalendarHome());
                if (calendar != null) {
                    Pair<String, Integer> properties = getCalendarProperties(calendar, entry.first);
                    final AndroidCalendar.Builder calendarBuilder = new AndroidCalendar.Builder()
                            .accountName(account.name)
                            .accountType(account.type)
                            .displayName(properties.first)
                            .color(properties.second)
                            .fullUri(entry.first.getFullUri())
                            .ignoreRemotePropertyChanges(calendar.ignoreRemotePropertyChanges());
                    // The owner comes from the info's mailto value when the new base URI contains
                    // this marker string, and from the new username otherwise.
                    if (newBaseUri.contains("dingtalk")) {
                        calendarBuilder.owner(entry.first.getMailTo());
                    } else {
                        calendarBuilder.owner(newUsername);
                    }

                    boolean update = calendarBuilder.update(calendar, context);
                    LOGGER.info("Calendar updated: {}", update);
                }
            }
            // store the matched calendar infos of the account, the changed ones with their new URIs
            setCalendarInfos(account, updatedCalendarInfos);
        }
        syncAccountSettings.setBaseUri(newBaseUri);
        syncAccountSettings.setUsername(newUsername);
        setSettings(account, syncAccountSettings);
        manager.setPassword(account, newPassword);
        LOGGER.info("Account updated.");
    }

    /**
     * Copies remote attributes onto each stored CalendarInfo whose attributes differ from those
     * built from the CalDAV calendar. Pairs with a null side are skipped. The objects are changed
     * in place and nothing is stored here; the result is true if any pair differed.
     */
    public boolean updateAttributesOnDemand(List<Pair<CalendarInfo, CalDavCalendarWrapper>> allUpdatedCalendarInfos) {
        boolean changed = false;
        for (Pair<CalendarInfo, CalDavCalendarWrapper> currentCalendarInfo : allUpdatedCalendarInfos) {
            if (currentCalendarInfo.first != null && currentCalendarInfo.second != null) {
                final CalendarInfo newInfo = CalendarInfo.fromCalDavCalendar(currentCalendarInfo.second.getCalendar());
                if (!currentCalendarInfo.first.attributesEquals(newInfo)) {
                    // Empty remote display names and colors never overwrite the current values.
                    if (!TextUtils.isEmpty(newInfo.getDisplayName())) {
                        currentCalendarInfo.first.setDisplayName(newInfo.getDisplayName());
                    }
                    if (!TextUtils.isEmpty(newInfo.getColor())) {
                        currentCalendarInfo.first.setColor(newInfo.getColor());
                    }
                    // An access mode of READ_ONLY_FORCED is kept, so a remote mode never replaces
                    // it.
                    if (currentCalendarInfo.first.getAccessMode() != CalendarInfo.ACCESS_MODE.READ_ONLY_FORCED) {
                        currentCalendarInfo.first.setAccessMode(newInfo.getAccessMode());
                    }
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Reapplies the stored calendar infos, so existing Android calendars get their names, colors
     * and access levels refreshed and missing ones are recreated. If no infos are stored, the
     * account is removed.
     */
    public List<CalendarInfo> updateCalendarInfos(Account account) {
        return updateCalendarInfos(account, getCalendarInfos(account));
    }

    /**
     * Uses removeIfEmpty true, so an empty list also removes the account.
     */
    public List<CalendarInfo> updateCalendarInfos(Account account, List<CalendarInfo> newInfos) {
        return updateCalendarInfos(account, newInfos, true);
    }

    /**
     * Returns only the infos for which a new Android calendar was inserted. For example, with
     * stored [A, B] and given [B2, C], where B2 is semantically equal to B, A's schedule and
     * calendar are deleted, B2's calendar is updated, C's is inserted, and the result is [C].
     */
    public List<CalendarInfo> updateCalendarInfos(Account account, List<CalendarInfo> newCalendarInfos, boolean removeIfEmpty) {
        final List<CalendarInfo> oldInfos = getCalendarInfos(account);
        // remove each given calendar info from the delete list (DELETE = oldList-newList)
        final List<CalendarInfo> newInfos = new LinkedList<>(newCalendarInfos);
        for (CalendarInfo newInfo : newCalendarInfos) {
            for (CalendarInfo oldInfo : oldInfos) {
                if (newInfo.equalsSemantically(oldInfo)) {
                    // The break right after the removal leaves the inner loop before it iterates
                    // further, so removing from the list being walked does not fail.
                    oldInfos.remove(oldInfo);
                    break;
                }
            }
        }
        // delete remaining entries in old list, because they were no longer set
        SyncAccountSettings settings = getSettings(account);
        final String username = settings.getUsername();
        // Each deletion is tried on its own; a failure is logged and the remaining deletions still
        // run.
        for (CalendarInfo oldInfo : oldInfos) {
            try {
                database.deleteSchedule(username, oldInfo.getFullUri());
            } catch (Exception e) {
                LOGGER.error("Deleting schedule failed.", e);
            }

            try {
                CalendarTools.deleteCalendarByAccount(context, account.name, account.type, oldInfo.getFullUri());
            } catch (Exception e) {
                LOGGER.error("Deleting calendar failed.", e);
            }
        }
        // update and insert new calendar entries
        boolean allowEmailReminders = settings.getAllowEmailReminders();
        List<CalendarInfo> newlyAddedInfos = new ArrayList<>();
        for (CalendarInfo newInfo : newInfos) {
            final AndroidCalendar.Builder calendarBuilder = new AndroidCalendar.Builder()
                    .accountName(account.name)
                    .accountType(account.type)
                    .fullUri(newInfo.getFullUri());
            // Here the marker is looked for in the calendar's full URI rather than in the base URI
            // as updateAccount does.
            if (newInfo.getFullUri().contains("dingtalk")) {
                calendarBuilder.owner(newInfo.getMailTo());
            } else {
                calendarBuilder.owner(username);
            }

            AndroidCalendar calendar = CalendarTools.findCalendarByAccount(context, account.name, account.type,
                    newInfo.getFullUri());
            // A calendar is matched by account name, account type and full URI; with no match a
            // new one is inserted with the remote name and color and remote property changes
            // honored.
            if (calendar == null) {
                LOGGER.info("Created new calendar.");
                // create new entry
                calendarBuilder
                        .displayName(newInfo.getDisplayName())
                        .color(newInfo.getIntColor())
                        .ignoreRemotePropertyChanges(false)
                        .allowEmailReminders(allowEmailReminders)
                        .accessLevel(newInfo.getAccessMode().isCanWrite() ? AndroidCalendar.AccessLevel.OWNER : AndroidCalendar.AccessLevel.READ)
                        .insert(context);
                newlyAddedInfos.add(newInfo);
            } else {
                // check/change existing entry
                Pair<String, Integer> properties = getCalendarProperties(calendar, newInfo);
                calendarBuilder.displayName(properties.first)
                        .color(properties.second)
                        .ignoreRemotePropertyChanges(calendar.ignoreRemotePropertyChanges())
                        .allowEmailReminders(allowEmailReminders)
                        .accessLevel(newInfo.getAccessMode().isCanWrite() ? AndroidCalendar.AccessLevel.OWNER : AndroidCalendar.AccessLevel.READ)
                        .update(calendar, context);
            }
        }
        // save the new calendar infos
        setCalendarInfos(account, newInfos);
        // An empty result removes the whole account unless removeIfEmpty is false. createAccount
        // passes false, so a new account without calendars survives.
        if (newInfos.size() == 0 && removeIfEmpty) {
            removeAccountOnly(account);
        }
        return newlyAddedInfos;
    }

    /**
     * Parses stored calendar info text. Empty input gives an empty list. JSON is tried first; if
     * Gson throws, the text is split on commas and each part is parsed with ">\\|<" as the field
     * separator. Every info then gets the given base URI, username and password. Failures in this
     * second stage are logged and rethrown.
     */
    public static List<CalendarInfo> getCalendarInfos(String calendars, String baseUri, String username, String password) {
        if (TextUtils.isEmpty(calendars)) {
            return Lists.newArrayList();
        }
        List<CalendarInfo> result = null;
        try {
            Type type = new TypeToken<List<CalendarInfo>>() {
            }.getType();
            result = new Gson().fromJson(calendars, type);
        } catch (Exception ex) {
            // not stored as json, the comma separated format is tried below
        }
        try {
            if (result == null) {
                result = new ArrayList<>();
                String currentCalendar;
                for (String currentIndividualCalendar : Splitter.on(",").split(calendars)) {
                    currentCalendar = currentIndividualCalendar;
                    result.add(CalendarInfo.fromString(currentCalendar, ">\\|<"));
                }
            }
            for (CalendarInfo info : result) {
                info.setBaseUri(baseUri);
                info.setUsername(username);
                info.setPassword(password);
            }
            if (result.size() == 0) {
                LOGGER.warn("There should have been information...{}", calendars);
            }
            // An empty result is only logged with a warning and still returned.
            return result;
        } catch (Exception e) {
            LOGGER.error("Retrieving calendar info failed..." + calendars, e);
            throw e;
        }
    }

    /**
     * Any "password" entry is removed from the bundle before it becomes user data, since the
     * password is given to addAccountExplicitly on its own. Returns null if the account cannot be
     * added, for example when one with the same name exists.
     */
    public Account createAccount(String baseUrl, String username, String password, Bundle bundle) {
        Account account = new Account(createAccountName(baseUrl, username), "tk.beldavio.icalimportexport");
        bundle.remove("password");
        if (manager.addAccountExplicitly(account, password, bundle)) {
            return account;
        }
        LOGGER.error("Account could not be added…");
        return null;
    }

    public Account createAccount(String url, String username, final String password, final List<CalendarInfo> calendarInfos)
            throws Exception {
        return createAccount(url, username, password, calendarInfos, null);
    }

    /**
     * Local calendars with the given IDs are first moved to the new account's name and type; an ID
     * with no calendar is skipped. The infos are then applied with removeIfEmpty false, so an
     * account with no calendars is kept. If the account cannot be added, an Exception with a
     * localized message is thrown.
     */
    public Account createAccount(String url, String username, final String password, final List<CalendarInfo> calendarInfos,
                                 final List<Long> localCalendarIds) throws Exception {
        final Bundle bundle = createBundle(url, username);
        Account account = new Account(createAccountName(url, username), "tk.beldavio.icalimportexport");
        if (manager.addAccountExplicitly(account, password, bundle)) {
            // move the given local calendars to the account
            if (localCalendarIds != null) {
                LOGGER.info("Swiching calendars from local to account starting…");
                for (final Long localCalendarId : localCalendarIds) {
                    final AndroidCalendar calendar = CalendarTools.findCalendarById(context, localCalendarId);
                    if (calendar != null) {

                        final AndroidCalendar.Builder builder = new AndroidCalendar.Builder()
                                .accountName(account.name)
                                .accountType(account.type);
                        boolean wasUpdated = builder.update(calendar, context);
                        LOGGER.info("Swapping calendar to account: {}", wasUpdated);
                    }
                }
                LOGGER.info("Swiching calendars from local to account finished…");
            }
            updateCalendarInfos(account, calendarInfos, false);
        } else {
            throw new Exception(context.getString(ResourceIds.account_could_not_be_added));
        }
        return account;
    }

    public static String createAccountName(String url, String username) {
        return username + "@" + url;
    }

    private String getBaseUri(Account account) {
        return manager.getUserData(account, KEY_CALENDAR_BASE_URL);
    }

    /**
     * Narrows the stored long with a plain cast, so values outside the int range wrap around.
     */
    private int getInt(Account account, String key, int defaultValue) {
        return (int) getLong(account, key, defaultValue);
    }

    private String getName(Account account) {
        return manager.getUserData(account, KEY_NAME);
    }

    private ArrayList<WlanItem> getNetworkPinning(Account account) {
        return WlanItem.deserialize(manager.getUserData(account, KEY_NETWORK_PINNING));
    }

    /**
     * The stored integer is used as an index into the enum values, and ALL's ordinal is the
     * default.
     */
    private NetworkTypeWidget.NETWORK_TYPE getNetworkType(Account account) {
        return NetworkTypeWidget.NETWORK_TYPE.values()[getInt(account, KEY_NETWORK_TYPE,
                NetworkTypeWidget.NETWORK_TYPE.ALL.ordinal())];
    }


    private String getUsername(Account account) {
        return manager.getUserData(account, KEY_USERNAME);
    }


    /**
     * Replaces the whole stored list with its JSON form, which getCalendarInfos reads back first.
     */
    private void setCalendarInfos(Account account, List<CalendarInfo> infos) {
        manager.setUserData(account, KEY_CALENDAR_INFOS, new Gson().toJson(infos));
    }

    public Account[] getICalAccounts() {
        return manager.getAccountsByType("tk.beldavio.icalimportexport");
    }

    public String getPassword(Account account) {
        return manager.getPassword(account);
    }

    public String getUserData(Account account, String string) {
        return manager.getUserData(account, string);
    }

    /**
     * Clearing the value makes getIORetries return its default of 0.
     */
    public void resetIORetries(Account account) {
        manager.setUserData(account, KEY_IO_RETRIES, null);
    }

    public void setPassword(Account account, String password) {
        manager.setPassword(account, password);
    }

    /**
     * Stores the settings as JSON under KEY_SYNC_SETTINGS, which getSettings reads before any
     * per-key value.
     */
    public void setSettings(Account account, SyncAccountSettings syncSettings) {
        manager.setUserData(account, KEY_SYNC_SETTINGS, new Gson().toJson(syncSettings));
    }
}
