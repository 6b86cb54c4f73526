/*
 * Moves CalDAV sync accounts to and from a JSON backup array. Export serializes each account's
 * SyncAccountContainer through Gson and appends it as a JSONObject. Import reads each entry in one
 * of two formats: the container format, marked by a "version" key, or a legacy flat format whose
 * keys are renamed and converted before they become a Bundle of account settings. An entry whose
 * base URI and username match an existing account is skipped. Every outcome is tallied in the
 * TransferStats arrays at the CALDAV slot.
 */
package app.backup;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tk.beldavio.ical.model.Interval;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.SyncAccountContainer;
import tk.beldavio.ical.model.SyncAccountSettings;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.tools.caldav.AccountHelper;

public abstract class CalDavAccountBackup {
    /**
     * Replaces a Boolean under key with 1 or 0 under newKey, so allowEmailReminder true becomes
     * allowEmailReminders 1. Absent, null or non-Boolean values stay as they are, and a JSON error
     * is swallowed so the import goes on.
     */
    private static void convertBooleanToInt(String key, String newKey, JSONObject obj) {
        try {
            if (obj.has(key) && !obj.isNull(key)) {
                Object object = obj.get(key);
                if (object instanceof Boolean) {
                    // Removing first drops the old key when newKey differs; when both keys are
                    // equal, the put simply overwrites.
                    obj.remove(key);
                    obj.put(newKey, ((Boolean) object).booleanValue() ? 1 : 0);
                }
            }
        } catch (JSONException exec) {
            // ignore this
        }
    }

    /**
     * Writes one JSON object per CalDAV account into caldavs, and writes nothing when there is no
     * account array. Each account is handled in its own try, so a failing account only bumps the
     * skipped count and the rest are still exported.
     */
    static void exportAccounts(Context context, JSONArray caldavs, SettingsTransfer.TransferStats stats) {
        AccountHelper helper = new AccountHelper(context);
        Account[] accounts = helper.getICalAccounts();
        if (accounts == null) {
            return;
        }

        for (Account account : accounts) {
            try {
                SyncAccountContainer container = helper.getSyncAccountContainer(account);
                Gson gson = new Gson();
                // The Gson output is reparsed into a JSONObject so it nests in the array as an
                // object rather than as a quoted string.
                String json = gson.toJson(container);
                JSONObject jsonObject = new JSONObject(json);

                caldavs.put(jsonObject);
                ++stats.scheduleCounts[Schedule.TYPE.CALDAV.ordinal()];
            } catch (Exception ex) {
                ++stats.skippedCaldavCounts[Schedule.TYPE.CALDAV.ordinal()];
            }
        }
    }

    /**
     * Searches the list in order for settings whose base URI and username both equal the given
     * ones; TextUtils.equals treats two nulls as equal. Returns null when nothing matches.
     */
    private static SyncAccountSettings findSettings(List<SyncAccountSettings> list, String url, String username) {
        for (SyncAccountSettings settings : list) {
            if (TextUtils.equals(settings.getBaseUri(), url) && TextUtils.equals(settings.getUsername(), username)) {
                return settings;
            }
        }

        return null;
    }

    /**
     * Collects the settings of every CalDAV account present before the import. Accounts whose
     * settings cannot be read are left out, so they never count as duplicates.
     */
    private static List<SyncAccountSettings> loadAllSettings(AccountHelper accountHelper) {
        List<SyncAccountSettings> settings = new ArrayList<>();
        Account[] accounts = accountHelper.getICalAccounts();

        if (accounts != null) {
            for (Account account : accounts) {
                try {
                    SyncAccountSettings accountSettings = accountHelper.getSettings(account);
                    settings.add(accountSettings);
                } catch (Exception ex) {
                    // just ignore
                }
            }
        }

        return settings;
    }

    /**
     * Returns null both for a missing key and for a JSON null, so callers can test the result with
     * TextUtils.isEmpty.
     */
    private static String optString(JSONObject jsonObject, String key) throws JSONException {
        return jsonObject.has(key) && !jsonObject.isNull(key) ? jsonObject.getString(key) : null;
    }

    /**
     * Recreates accounts from caldavs. scheduleCounts counts created accounts and
     * skippedScheduleCounts counts entries matching an existing account. skippedCaldavCounts
     * counts entries that lack credentials or throw anywhere in their handling.
     */
    static void importAccounts(Context context, JSONArray caldavs, SettingsTransfer.TransferStats stats) {
        AccountHelper helper = new AccountHelper(context);
        List<SyncAccountSettings> existingSettings = loadAllSettings(helper);

        for (int i = 0; i < caldavs.length(); ++i) {
            try {
                JSONObject jsonObject = caldavs.getJSONObject(i);

                Account account = null;
                // new version with SyncAccountContainer
                if (jsonObject.has("version")) {
                    // The whole entry is round-tripped through its string form so that Gson can
                    // map it straight onto SyncAccountContainer.
                    String json = jsonObject.toString();

                    Gson gson = new Gson();
                    SyncAccountContainer container = gson.fromJson(json, SyncAccountContainer.class);

                    // check if it already exists
                    SyncAccountSettings settings =
                            findSettings(existingSettings, container.getSyncAccountSettings().getBaseUri(),
                                    container.getSyncAccountSettings().getUsername());

                    // A new account gets the container's calendar list right after it is created.
                    if (settings == null) {
                        account = helper.createAccount(container);
                        helper.updateCalendarInfos(account, container.getCalendarInfos(), false);
                    } else {
                        ++stats.skippedScheduleCounts[Schedule.TYPE.CALDAV.ordinal()];
                        continue;
                    }
                } else {
                    // Legacy entries need all three of base URI, username and password; if any is
                    // empty or missing, the entry is counted as skipped.
                    String baseUri = optString(jsonObject, "baseuri");
                    String username = optString(jsonObject, "username");
                    String password = optString(jsonObject, "password");
                    if (TextUtils.isEmpty(baseUri) || TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                        ++stats.skippedCaldavCounts[Schedule.TYPE.CALDAV.ordinal()];
                        continue;
                    }

                    SyncAccountSettings settings = findSettings(existingSettings, baseUri, username);

                    if (settings == null) {
                        // The key renames and conversions below run only when the entry has an
                        // infos array; without one, the keys go into the Bundle exactly as stored.
                        if (jsonObject.has("infos")) {
                            JSONArray infos = jsonObject.getJSONArray("infos");
                            List<CalendarInfo> calendarInfos = new ArrayList<CalendarInfo>();


                            for (int j = 0; j < infos.length(); ++j) {
                                // Each info string is parsed with the given separator pattern; if
                                // parsing throws, the outer catch counts the whole entry as
                                // skipped.
                                CalendarInfo info = CalendarInfo.fromString(infos.getString(j), ">\\|<");
                                calendarInfos.add(info);
                            }

                            if (jsonObject.has("wlanitems")) {
                                // Old key names are copied to the current ones, and the old keys
                                // themselves stay in the object.
                                jsonObject.put("networkPinning", jsonObject.getString("wlanitems"));
                            }

                            if (jsonObject.has("networktype")) {
                                jsonObject.put("networkType", jsonObject.getInt("networktype"));
                            }

                            // The old interval value is removed and re-added according to its
                            // format. Text that Interval.parse accepts goes under intervalNew, and
                            // a plain millisecond count that parse rejects goes back under
                            // interval. Anything else is dropped.
                            if (jsonObject.has("interval")) {
                                String interval = jsonObject.getString("interval");
                                jsonObject.remove("interval");

                                try {
                                    Interval.parse(interval);
                                    jsonObject.put("intervalNew", interval);
                                } catch (Exception e) {
                                    try {
                                        Interval.fromMilliseconds(Long.parseLong(interval));
                                        jsonObject.put("interval", interval);
                                    } catch (Exception e2) {
                                    }
                                }
                            }

                            convertBooleanToInt("allowEmailReminder", "allowEmailReminders", jsonObject);
                            convertBooleanToInt("forgetCTag", "forgetCTag", jsonObject);
                        }

                        // Only keys listed by AccountHelper.getAllKeys reach the account, each as
                        // a string; getString turns numbers into text, so networkType 2 is stored
                        // as "2".
                        Bundle bundle = new Bundle();
                        List<String> keys =
                                AccountHelper.getAllKeys();

                        for (String key : keys) {
                            if (jsonObject.has(key) && !jsonObject.isNull(key)) {
                                String value = jsonObject.getString(key);

                                bundle.putString(key, value);
                            }
                        }
                        account = helper.createAccount(baseUri, username, password, bundle);
                    } else {
                        ++stats.skippedScheduleCounts[Schedule.TYPE.CALDAV.ordinal()];
                        continue;
                    }
                }

                // Both import paths end here: the account is marked syncable for the calendar
                // provider and a job run is requested for it before the success is counted.
                ContentResolver.setIsSyncable(account, "com.android.calendar", 1);
                JobService.requestRetrigger("CalDavImporter", context,
                        JobService.createWhoForAccount(context, account));
                ++stats.scheduleCounts[Schedule.TYPE.CALDAV.ordinal()];
            } catch (Exception ex) {
                ++stats.skippedCaldavCounts[Schedule.TYPE.CALDAV.ordinal()];
            }

        }
    }
}
