/*
 * Copies eight general preferences between PreferencesGen and a flat JSON object. Export writes
 * all eight keys, while import applies only the keys present, so a backup holding fewer keys
 * leaves the other settings untouched. Both methods must use the same key strings, and several of
 * those differ from the setter names.
 */
package app.backup;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import tk.beldavio.ical.model.PreferencesGen;

public abstract class SettingsBackup {
    static void exportSettings(Context context, JSONObject object, SettingsTransfer.TransferStats stats) throws JSONException {
        PreferencesGen prefs = PreferencesGen.getInstance(context);
        object.put("updateCheckEnabled", prefs.isUpdateCheckEnabled());
        object.put("plannerOrImport", prefs.getPlannerOrImport());
        object.put("skipInsertCheck", prefs.isSkipInsertCheck());
        object.put("connectTimeout", prefs.getConnectTimeout());
        object.put("readTimeout", prefs.getReadTimeout());
        object.put("writeTimeout", prefs.getWriteTimeout());
        object.put("supportDeprecation", prefs.isSupportDeprecatedCiphers());
        object.put("windowAnimations", prefs.isAnimateFragmentTransitions());
        // Matches the eight puts above, so it must change together with them.
        stats.preferencesImported += 8;
    }

    /**
     * Each present key is applied and counted right away. getBoolean and getInt throw
     * JSONException on a value of the wrong type, which ends the import with the earlier settings
     * already applied and counted.
     */
    static void importSettings(Context context, JSONObject object, SettingsTransfer.TransferStats stats) throws JSONException {
        PreferencesGen prefs = PreferencesGen.getInstance(context);
        if (object.has("updateCheckEnabled")) {
            prefs.setUpdateCheckEnabled(object.getBoolean("updateCheckEnabled"));
            ++stats.preferencesImported;
        }

        if (object.has("plannerOrImport")) {
            prefs.setPlannerOrImport(object.getInt("plannerOrImport"));
            ++stats.preferencesImported;
        }

        if (object.has("skipInsertCheck")) {
            prefs.setSkipInsertCheck(object.getBoolean("skipInsertCheck"));
            ++stats.preferencesImported;
        }

        if (object.has("connectTimeout")) {
            prefs.setConnectTimeout(object.getInt("connectTimeout"));
            ++stats.preferencesImported;
        }

        if (object.has("readTimeout")) {
            prefs.setReadTimeout(object.getInt("readTimeout"));
            ++stats.preferencesImported;
        }

        if (object.has("writeTimeout")) {
            prefs.setWriteTimeout(object.getInt("writeTimeout"));
            ++stats.preferencesImported;
        }

        // The supportDeprecation key maps to the deprecated-ciphers setting, and windowAnimations
        // maps to fragment transition animation.
        if (object.has("supportDeprecation")) {
            prefs.setSupportDeprecatedCiphers(object.getBoolean("supportDeprecation"));
            ++stats.preferencesImported;
        }

        if (object.has("windowAnimations")) {
            prefs.setAnimateFragmentTransitions(object.getBoolean("windowAnimations"));
            ++stats.preferencesImported;
        }

    }
}
