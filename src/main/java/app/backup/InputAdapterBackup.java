/*
 * Exports input adapters as their URL strings and imports such strings back into the saved adapter
 * list, merging with what is already stored and counting added and skipped entries.
 */
package app.backup;

import android.content.Context;
import android.os.Build;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import tk.beldavio.ical.exceptions.EncryptionMasterPasswordException;
import tk.beldavio.ical.inputAdapters.BasicInputAdapter;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.PreferencesGen;

abstract class InputAdapterBackup {

    /**
     * Each adapter is counted in favoritesImported as it is written.
     */
    public static void exportInputAdapters(Context context, JSONArray inputAdapters, SettingsTransfer.TransferStats stats) {
        Preferences prefs = PreferencesGen.getInstance(context);

        List<? extends BasicInputAdapter> adapter = prefs.getInputAdapters();

        for (BasicInputAdapter favorite : adapter) {
            inputAdapters.put(favorite.getUrlString());
            ++stats.favoritesImported;
        }
    }

    public static void importInputAdapters(Context context, JSONArray inputAdapters, SettingsTransfer.TransferStats stats) throws
            JSONException, EncryptionMasterPasswordException {
        Preferences prefs = PreferencesGen.getInstance(context);

        List<CredentialInputAdapter> originalAdapter = prefs.getInputAdapters();

        for (int i = 0; i < inputAdapters.length(); ++i) {
            String adapterString = inputAdapters.getString(i);

            CredentialInputAdapter inputAdapter = Preferences.parseAdapter(adapterString);

            // Since && binds tighter than ||, an entry is skipped in three cases: it cannot be
            // parsed, it is a DOCUMENT adapter on an SDK below 19, or the list already contains an
            // equal adapter. Added adapters join that list, so repeats within the import are
            // skipped too.
            if (inputAdapter == null || inputAdapter.getType() == CredentialInputAdapter.TYPE.DOCUMENT && Build.VERSION.SDK_INT <
                    19 || originalAdapter.contains(inputAdapter)) {
                ++stats.favoritesSkipped;
            } else {
                ++stats.favoritesImported;
                originalAdapter.add(inputAdapter);
            }
        }
        // The list is saved once, after the loop; a JSONException from getString leaves the method
        // before this point, so nothing is saved.
        prefs.saveInputAdapters(originalAdapter);
    }
}
