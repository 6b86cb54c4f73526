/*
 * The fragment inflates its layout, connects both buttons to itself in onViewCreated, and calls
 * updateState there and on every refresh, so the labels and the discard button follow
 * EncryptionManager's current state. A toggle click hands the whole flow to EncryptionManager and
 * relabels when its callback completes. A discard click first asks for confirmation, then runs
 * decryptStorage in a DialogTask and relabels on success.
 */
package settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.calendar.task.DialogTask;
import app.fragments.BaseCalendarFragment;
import app.support.DialogFactory;
import app.support.ViewClickGuard;

import crypto.EncryptionManager;

import tk.beldavio.ical.exceptions.EncryptionMasterPasswordException;
import tk.beldavio.icalimportexport.generic.R;

/**
 * Master password screen, opened from the settings, the dashboard and the favourites when they
 * could not be decrypted. One button sets, removes or re-enters the master password through
 * EncryptionManager.handleEncryptionToggle; while decryption has failed a second one drops the
 * encrypted data.
 */
public class EncryptionSettingsFragment extends BaseCalendarFragment implements View.OnClickListener {

    /**
     * Both are null until onViewCreated assigns them, which is why updateState checks before
     * touching them.
     */
    private Button toggleButton;
    private Button discardButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_encryption_settings, container, false);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.settings_encryption_title);
    }

    @Override
    protected String getSubtitle() {
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toggleButton = (Button) view.findViewById(R.id.settings_encryption_toggle);
        discardButton = (Button) view.findViewById(R.id.settings_encryption_discard);

        toggleButton.setOnClickListener(this);
        discardButton.setOnClickListener(this);

        updateState();
    }

    @Override
    public void refresh() {
        super.refresh();
        updateState();
    }

    /**
     * The toggle's text follows the state handleEncryptionToggle acts on: a failed decryption
     * first, then encrypted, else plain.
     */
    private void updateState() {
        // Before onViewCreated the buttons are still null, so a refresh arriving then returns here
        // instead of throwing NullPointerException.
        if (toggleButton == null) {
            return;
        }
        EncryptionManager encryptionManager = EncryptionManager.getInstance(getActivity());

        if (encryptionManager.isDecryptionFailed()) {
            toggleButton.setText(R.string.settings_encryption_unlock);
        } else if (encryptionManager.isEncrypted()) {
            toggleButton.setText(R.string.settings_encryption_disable);
        } else {
            toggleButton.setText(R.string.settings_encryption_enable);
        }
        // isDecryptionFailed is asked again, so the discard button is visible only in the same
        // state that gives the toggle its unlock label.
        discardButton.setVisibility(encryptionManager.isDecryptionFailed() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        ViewClickGuard.debounceClick(view);
        if (view == toggleButton) {
            // The callback relabels the toggle once EncryptionManager reports the toggle flow
            // complete, since that flow can change the state.
            EncryptionManager.getInstance(getActivity()).handleEncryptionToggle(getActivity(), getContentView(),
                    new EncryptionManager.Callback() {
                        @Override
                        public void onComplete() {
                            updateState();
                        }
                    });
        } else if (view == discardButton) {
            // The confirmation dialog's positive listener starts the discard; nothing is dropped
            // until the user confirms.
            DialogFactory.showOkCancelDialogById(getContext(), R.string.settings_encryption_discard,
                    R.string.settings_encryption_discard_message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The task is bound to this fragment and its content view, and
                            // runInBackground holds the work that drops the data.
                            new DialogTask<Void, Void>(EncryptionSettingsFragment.this, getContentView()) {
                                @Override
                                protected Void runInBackground(Void param) throws EncryptionMasterPasswordException {
                                    // runInBackground declares EncryptionMasterPasswordException,
                                    // so a failure of decryptStorage goes to DialogTask rather
                                    // than being handled here.
                                    EncryptionManager.getInstance(getContext2()).decryptStorage(getContext2(), true);
                                    return null;
                                }

                                @Override
                                protected void onSuccess(Void param) {
                                    super.onSuccess(param);
                                    // After the data is dropped, updateState relabels the toggle
                                    // and hides the discard button if decryption no longer counts
                                    // as failed.
                                    updateState();
                                }
                            }.execute();
                        }
                    }, null);
        }
    }
}
