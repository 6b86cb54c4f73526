/*
 * Export options panel that turns three help checkboxes into an ExportConfiguration and back. Two
 * of them start hidden and only count once showPrimaryOption or showConfirmedOption makes them
 * visible. Checking the confirmed option asks for confirmation in an OK/Cancel dialog; cancelling
 * or dismissing unchecks it again. Restoring a saved configuration detaches the listener so that
 * no dialog appears.
 */
package tk.beldavio.ical.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.resources.ResourceIds;
import app.resources.StringIds;
import app.resources.StyleableIds;
import app.resources.ViewIds;
import app.support.DialogFactory;

import tk.beldavio.ical.processor._export.ExportConfiguration;

public class ExportSettingsView extends LinearLayout implements CompoundButton.OnCheckedChangeListener {
    private HelpCheckBox confirmedOption;
    private HelpCheckBox primaryOption;

    private HelpCheckBox secondaryOption;


    public ExportSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        setOrientation(VERTICAL);
        LayoutInflater.from(getContext()).inflate(StringIds.view_export_settings, this, true);

        primaryOption = (HelpCheckBox) findViewById(ViewIds.export_primary_option);
        secondaryOption = (HelpCheckBox) findViewById(ViewIds.export_secondary_option);
        primaryOption.setVisibility(View.GONE);


        confirmedOption = (HelpCheckBox) findViewById(ViewIds.export_confirmed_option);
        confirmedOption.setVisibility(View.GONE);
        confirmedOption.setOnCheckedChangeListener(this);

        // Zero means no label attribute was given, so the layout's own label text is kept.
        int labelID = 0;
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableIds.ExportSettingsView);

            labelID = a.getResourceId(StyleableIds.ExportSettingsView_label, 0);
            a.recycle();

        }
        if (labelID != 0) {

            TextView label = (TextView) findViewById(ViewIds.export_label);
            label.setText(labelID);
        }


    }

    public ExportConfiguration getExportConfiguration() {
        ExportConfiguration config = new ExportConfiguration(0);
        // The secondary option is read regardless of visibility, since nothing in this class hides
        // it.
        config.setWriteBackUid(secondaryOption.isChecked());
        // A hidden option yields false even if its box is checked, so a value restored by
        // setExportConfiguration can't reach an export that never showed it.
        config.setExportDeletedEvents(primaryOption.getVisibility() == View.VISIBLE && primaryOption.isChecked());
        config.setPurgeCalendarAfterTransfer(confirmedOption.getVisibility() == VISIBLE && confirmedOption.isChecked());
        return config;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the confirmed option's inner checkbox has this listener, so the comparison is
        // against getCheckBox rather than the wrapper.
        if (buttonView == confirmedOption.getCheckBox()) {
            // Unchecking needs no confirmation; this also stops the cancel handlers'
            // setChecked(false) from reopening the dialog.
            if (!isChecked) {
                return;
            }
            DialogFactory.showOkCancelDialogById(getContext(),
                    ResourceIds.purge_confirm_title,
                    ResourceIds.purge_confirm_message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // keep it checked without triggering the confirmation again
                            confirmedOption.setOnCheckedChangeListener(null);
                            confirmedOption.setChecked(true);
                            confirmedOption.setOnCheckedChangeListener(ExportSettingsView.this);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel reverts the check; the listener then sees false and returns
                            // early.
                            confirmedOption.setChecked(false);
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Dismissing the dialog without pressing a button counts as cancel.
                    confirmedOption.setChecked(false);
                }
            });
        }


    }

    public void setExportConfiguration(ExportConfiguration config) {
        secondaryOption.setChecked(config.getWriteBackUid());
        primaryOption.setChecked(config.getExportDeletedEvents());
        // Detached so that a saved purge setting is restored without asking for confirmation.
        confirmedOption.setOnCheckedChangeListener(null);
        confirmedOption.setChecked(config.getPurgeCalendarAfterTransfer());
        confirmedOption.setOnCheckedChangeListener(this);
    }

    /**
     * Must be called before getExportConfiguration, or the export-deleted setting is always false.
     */
    public void showPrimaryOption() {
        primaryOption.setVisibility(View.VISIBLE);
    }

    public void showConfirmedOption() {
        confirmedOption.setVisibility(View.VISIBLE);

    }
}
