/*
 * Checkbox with an info button: the label comes from a plain or an HTML text attribute, and
 * tapping the info view shows the help resource in a dialog. Checked state, enabling and change
 * listening are all passed to the inner CheckBox, which getCheckBox exposes so that listeners can
 * tell which box fired.
 */
package tk.beldavio.ical.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import app.resources.StringIds;
import app.resources.StyleableIds;
import app.resources.ViewIds;

import app.support.DialogFactory;
import app.support.HtmlUtils;
import app.support.ViewClickGuard;

public class HelpCheckBox extends LinearLayout implements View.OnClickListener, Checkable {

    private CheckBox checkBox;
    private int helpId;

    public HelpCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs, StyleableIds.HelpCheckBox);
        LayoutInflater.from(getContext()).inflate(StringIds.view_help_check_box, this, true);

        findViewById(ViewIds.help_check_box_info).setOnClickListener(this);
        checkBox = (CheckBox) findViewById(ViewIds.help_check_box_check);
        int labelResource = styledAttributes.getResourceId(StyleableIds.HelpCheckBox_text, 0);

        if (labelResource == 0) {
            // fall back to an HTML formatted label
            labelResource = styledAttributes.getResourceId(StyleableIds.HelpCheckBox_htmlText, 0);
            // With neither attribute set, the checkbox itself is hidden and only the info view
            // remains.
            if (labelResource == 0) {
                checkBox.setVisibility(GONE);
            } else {
                checkBox.setText(HtmlUtils.fromHtml(getResources().getString(labelResource)));
            }
        } else {
            checkBox.setText(labelResource);
        }

        // Zero when no help attribute is given; it is still passed to the dialog on click.
        helpId = styledAttributes.getResourceId(StyleableIds.HelpCheckBox_help, 0);
        styledAttributes.recycle();
    }

    @Override
    public void onClick(View v) {
        ViewClickGuard.debounceClick(v);
        DialogFactory.showInfoResource(helpId, getContext());
    }

    /**
     * The value is applied now and again on the checkbox's message queue, so isChecked is correct
     * at once and the value is re-applied after pending UI work; the posted call reports to
     * whatever listener is attached when it runs, but CompoundButton only reports actual changes.
     */
    @Override
    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
        checkBox.post(() -> setCheckedInternal(checked));
    }

    private void setCheckedInternal(boolean checked) {
        checkBox.setChecked(checked);
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }

    @Override
    public boolean isChecked() {
        return checkBox.isChecked();
    }

    /**
     * Only the inner checkbox is disabled; this layout's own enabled state and the info view stay
     * as they are.
     */
    @Override
    public void setEnabled(boolean enabled) {
        checkBox.setEnabled(enabled);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        checkBox.setOnCheckedChangeListener(listener);
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }
}
