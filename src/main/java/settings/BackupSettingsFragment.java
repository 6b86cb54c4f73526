package settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.backup.SettingsTransfer;
import app.fragments.BaseCalendarFragment;
import app.support.ViewClickGuard;

import tk.beldavio.icalimportexport.generic.R;

/**
 * Backup screen opened from the settings: writes the password-encrypted settings file, or restores
 * one chosen from the backup folder, through SettingsTransfer.
 */
public class BackupSettingsFragment extends BaseCalendarFragment implements View.OnClickListener {

    private View exportButton;
    private View importButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_backup_settings, container, false);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.settings_backup_title);
    }

    @Override
    protected String getSubtitle() {
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        exportButton = view.findViewById(R.id.settings_backup_export);
        importButton = view.findViewById(R.id.settings_backup_import);

        exportButton.setOnClickListener(this);
        importButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        ViewClickGuard.debounceClick(view);
        if (view == exportButton) {
            // Asks for the password and the parts to include, then writes a new file in the
            // backup folder.
            SettingsTransfer.startExport(getActivity(), getContentView());
        } else if (view == importButton) {
            // Lists the ".bak" files of the backup folder, then asks for the password.
            SettingsTransfer.chooseImportFile(getActivity(), getContentView());
        }
    }
}
