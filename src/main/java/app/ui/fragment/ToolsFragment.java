/*
 * Tools screen with two buttons: one opens the purge screen and the other opens the export screen.
 * Both buttons are created disabled. onLicenseResult enables them only for a premium or free-trial
 * license and tints their top icons grey otherwise. Clicks are debounced and then routed by
 * comparing the clicked view with each stored button.
 */
package app.ui.fragment;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import ui.export.ExportFragment;

import app.fragments.BaseCalendarFragment;

import app.resources.DimenIds;
import app.resources.ResourceIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import app.support.ViewClickGuard;

import tk.beldavio.ical.licensing.LicenseController;

public class ToolsFragment extends BaseCalendarFragment implements View.OnClickListener {

    /**
     * The purgeButton button.
     */
    private Button purgeButton;
    private Button backupButton;

    @Override
    protected boolean requiresLicense() {
        // Always returns true, marking this screen as dependent on a license result.
        return true;
    }

    @Override
    protected String getSubtitle() {
        return null;
    }

    @Override
    protected String getTitle() {
        return getString(ResourceIds.toolsTitle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(StringIds.toolsLayout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        purgeButton = (Button) view.findViewById(ViewIds.purgeButton);
        backupButton = (Button) view.findViewById(ViewIds.backupButton);
        purgeButton.setOnClickListener(this);
        backupButton.setOnClickListener(this);
        // Both buttons stay disabled until onLicenseResult enables them, so they cannot be used
        // before a license result arrives.
        purgeButton.setEnabled(false);
        backupButton.setEnabled(false);
        // The superclass hook runs only after the buttons are found, wired to this listener and
        // disabled.
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        ViewClickGuard.debounceClick(v);
        if (v == purgeButton) {
            // Both destinations are started the same way: an empty bundle, 0 and true.
            this.startFragment(PurgeFragment.class, new Bundle(), 0, true);
        } else if(v == backupButton) {
            this.startFragment(ExportFragment.class, new Bundle(), 0, true);
        }
    }

    @Override
    protected void onLicenseResult(LicenseController.LICENSE license) {
        // Any other license value, including null, leaves both buttons disabled.
        boolean enabled = (license == LicenseController.LICENSE.PREMIUM || license == LicenseController.LICENSE.FREE_TRIAL);
        this.purgeButton.setEnabled(enabled);
        this.backupButton.setEnabled(enabled);
        if (!enabled) {
            int color = ContextCompat.getColor(getContext(), DimenIds.disabledColor);
            // Index 1 of getCompoundDrawables is the top drawable, and each button must have one.
            // SRC_IN keeps the icon's shape but paints it in the disabled colour.
            purgeButton.getCompoundDrawables()[1].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            backupButton.getCompoundDrawables()[1].setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } else {
            // Clearing the filter restores the icon's own colours after an earlier disabled tint.
            purgeButton.getCompoundDrawables()[1].clearColorFilter();
            backupButton.getCompoundDrawables()[1].clearColorFilter();
        }
    }
}
