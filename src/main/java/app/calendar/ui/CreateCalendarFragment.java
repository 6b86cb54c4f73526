/*
 * Form that creates a calendar or, when given one under the "caltoedit" argument, edits it. Once
 * the view exists, populateFields fills the fields and sets the editing flag. Save validates the
 * input, may ask for confirmation on a non-local calendar, then builds a calendar from the fields
 * and inserts or updates it. On success, the calendar id goes back to the caller in an "id" extra
 * with RESULT_OK. The color dialog's result is kept twice: the picked color for saving and an
 * opaque copy for painting the button.
 */
package app.calendar.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import app.fragments.BaseCalendarFragment;
import app.res.ids.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.support.DialogFactory;
import app.support.HtmlUtils;
import app.support.ViewClickGuard;

import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.views.HelpCheckBox;

import yuku.ambilwarna.AmbilWarnaDialog;

public class CreateCalendarFragment extends BaseCalendarFragment implements
        View.OnClickListener, AmbilWarnaDialog.OnAmbilWarnaListener {
    private final static org.slf4j.Logger LOG13 = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.CreateCalendarActivity");

    private EditText ownerField;
    private EditText displayNameField;
    private EditText nameField;
    private AppCompatButton colorButton;
    private View saveButton;
    /**
     * pickedColor is the value saved with the calendar; buttonColor is its opaque copy, used only
     * to tint the button and pick its text color.
     */
    private int pickedColor = 0xFF0000FF;
    private int buttonColor = 0xFF0000FF;
    private AmbilWarnaDialog colorPicker;
    private TextView hintText;
    /**
     * Set by populateFields; it selects update over insert, relaxes the owner check and picks the
     * title.
     */
    private boolean editing = false;
    private AndroidCalendar editedCalendar;
    private HelpCheckBox visibleCheckBox;
    private HelpCheckBox ignoreRemoteCheckBox;
    private HelpCheckBox syncableCheckBox;

    /**
     * Collects the current field values into a builder shared by insert and update. The
     * ignore-remote flag is set only when its checkbox is visible, so for other calendars the
     * builder keeps its own default.
     */
    private AndroidCalendar.Builder buildCalendar() {
        AndroidCalendar.Builder builder = new AndroidCalendar.Builder()
                .displayName(displayNameField.getText().toString())
                .name(nameField.getText().toString())
                .color(pickedColor)
                .owner(ownerField.getText().toString())
                .visible(visibleCheckBox.isChecked())
                .synchable(syncableCheckBox.isChecked());

        if (ignoreRemoteCheckBox.getVisibility() == View.VISIBLE) {
            builder.ignoreRemotePropertyChanges(ignoreRemoteCheckBox.isChecked());
        }

        return builder;
    }

    private void populateFields() {
        // Edit mode copies the stored owner, names, color and flags into the form, taking the
        // button color from the calendar's color without alpha. New calendars start visible and
        // syncable, with the hint shown.
        if ((getArguments() != null) && getArguments().containsKey("caltoedit")) {
            editedCalendar = (AndroidCalendar) getArguments().getSerializable("caltoedit");

            ownerField.setText(editedCalendar.getOwnerAccount());
            displayNameField.setText(editedCalendar.getDisplayName());
            nameField.setText(editedCalendar.getName());
            pickedColor = editedCalendar.getColor();
            buttonColor = editedCalendar.getColorNoAlpha();

            editing = true;

            visibleCheckBox.setChecked(editedCalendar.isVisible());
            syncableCheckBox.setChecked(editedCalendar.isSyncable());
            hideHint();
        } else {
            editing = false;
            visibleCheckBox.setChecked(true);
            syncableCheckBox.setChecked(true);
            updateHint();
        }

        // The ignore-remote option is offered only for calendars of the account type compared
        // here; new calendars always get it unchecked and hidden.
        if ((editedCalendar != null) && TextUtils.equals("tk.beldavio.icalimportexport",
                editedCalendar.getAccountType())) {
            ignoreRemoteCheckBox.setChecked(editedCalendar.ignoreRemotePropertyChanges());
            ignoreRemoteCheckBox.setVisibility(View.VISIBLE);
        } else {
            ignoreRemoteCheckBox.setChecked(false);
            ignoreRemoteCheckBox.setVisibility(View.GONE);
        }

        // Runs last so the button reflects the color loaded above.
        updateColorButton();
    }


    /**
     * Checks every field before returning, so all errors show at once. The owner must be non-empty
     * and, for a new calendar, must match the e-mail pattern; edits accept any non-empty owner, so
     * an existing owner such as "local" stays valid.
     */
    private boolean validateInput() {
        boolean validated = true;

        String owner = ownerField.getText().toString();

        if (TextUtils.isEmpty(owner) || (!editing && !Patterns.EMAIL_ADDRESS.matcher(owner)
                .matches())) {
            ownerField.setError(getString(ResourceIds.create_calendar_owner_invalid));
            validated = false;
        }

        String displayName = displayNameField.getText().toString();

        if (TextUtils.isEmpty(displayName)) {
            displayNameField.setError(getString(ResourceIds.create_calendar_display_name_missing));
            validated = false;
        }

        return validated;
    }

    private void updateHint() {
        // When the flag is off, the hint is hidden rather than given text.
        if (AndroidCalendar.USE_ICAL_INSTEAD_OF_LOCAL) {
            hintText.setText(HtmlUtils.fromHtml(getString(ResourceIds.create_calendar_local_hint)));
        } else {
            hintText.setVisibility(View.GONE);
        }
    }

    /**
     * A zero id means failure. An exception, including an unparsable id from insert, shows its own
     * dialog; a zero result without an exception shows the generic failure message instead, so
     * only one dialog appears.
     */
    private void saveCalendar() {
        long result = 0;
        boolean failed = false;

        try {
            result = editing ? updateCalendar() : insertCalendar();
        } catch (Exception e) {
            LOG13.error("Calendar could not be {}.", editing ? "updated" : "created",
                    e);
            DialogFactory.showExceptionDialog(getActivity(), e);
            failed = true;
        }

        if (result != 0) {
            Intent i = new Intent();
            // The caller looks this id up in a fresh calendar list to select it.
            i.putExtra("id", result);
            setResultCode(Activity.RESULT_OK);
            finishWithResult(i);
        } else if (!failed) {
            DialogFactory.showExceptionDialog(getActivity(), new Exception(getString(ResourceIds.create_calendar_failed)));
        }
    }

    /**
     * Tints the button background with the opaque color and picks a text color for contrast.
     */
    private void updateColorButton() {
        colorButton.getBackground().setColorFilter(buttonColor, PorterDuff.Mode.SRC_IN);

        // Perceived brightness of the color picks black or white text
        final double redAmount = 0.299 * Color.red(buttonColor);
        final double greenAmount = 0.587 * Color.green(buttonColor);
        final double blueAmount = 0.114 * Color.blue(buttonColor);

        final double brightness = redAmount + greenAmount + blueAmount;

        // Brightness runs from 0 to 255. White gives 255 and black text; pure blue gives 0.114 ×
        // 255 ≈ 29 and white text.
        final int textColor = (brightness > 186) ? Color.BLACK : Color.WHITE;

        colorButton.setTextColor(textColor);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.fragment_create_calendar, container, false);
    }

    /**
     * Arguments for edit mode; ChooseCalendarFragment passes its current selection here.
     */
    public static Bundle createBaseArgs(AndroidCalendar editedCalendar) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("caltoedit", editedCalendar);
        return bundle;
    }

    @Override
    public void onDestroyView() {
        // Closes an open color dialog so it does not outlast the views it updates.
        if (colorPicker != null) {
            colorPicker.dismiss();
            this.colorPicker = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(final View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        this.ownerField = (EditText) root.findViewById(ViewIds.create_calendar_owner);
        this.displayNameField = (EditText) root.findViewById(ViewIds.create_calendar_display_name);
        this.nameField = (EditText) root.findViewById(ViewIds.create_calendar_name);
        this.ignoreRemoteCheckBox = (HelpCheckBox) root.findViewById(ViewIds.create_calendar_ignore_remote);
        this.visibleCheckBox = (HelpCheckBox) root.findViewById(ViewIds.create_calendar_visible);
        this.syncableCheckBox = (HelpCheckBox) root.findViewById(ViewIds.create_calendar_syncable);

        this.colorButton = (AppCompatButton) root.findViewById(ViewIds.create_calendar_color);
        this.hintText = (TextView) root.findViewById(ViewIds.create_calendar_hint);
        this.saveButton = root.findViewById(ViewIds.create_calendar_save);

        this.saveButton.setOnClickListener(this);
        this.colorButton.setOnClickListener(this);

        // Runs after every view has been looked up, since it writes to all of them.
        populateFields();
    }

    @Override
    protected String getSubtitle() {
        return null;
    }

    @Override
    protected String getTitle() {
        // Reflects the editing flag, which stays false until populateFields has run.
        return getString(editing ? ResourceIds.edit_calendar_title : ResourceIds.create_calendar_title);
    }

    @Override
    public void onOk(AmbilWarnaDialog dialog, int color) {
        colorPicker = null;
        pickedColor = color;
        // The picked color is saved as is, alpha included; the button copy forces alpha to 255 so
        // the tint is always opaque.
        buttonColor = Color.argb(255, Color.red(color), Color.green(color), Color.blue(color));
        updateColorButton();
    }

    @Override
    public void onClick(View v) {
        ViewClickGuard.debounceClick(v);
        if (v == this.saveButton) {
            if (validateInput()) {
                // Saving changes to a non-local calendar asks first, and saveCalendar then runs
                // only from the dialog's confirm button.
                if (editing && !editedCalendar.isLocalCalendar()) {
                    DialogFactory.showOkCancelDialogById(getContext(), ResourceIds.edit_remote_calendar_title, ResourceIds.edit_remote_calendar_message,
                            new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    saveCalendar();
                                }
                            }, null);
                } else {
                    saveCalendar();
                }
            }
        } else if (v == this.colorButton) {
            // The dialog opens on the last accepted color, and its result arrives in onOk or
            // onCancel.
            colorPicker = new AmbilWarnaDialog(getActivity(), pickedColor,
                    pickedColor, this);

            colorPicker.show();
        }
    }

    @Override
    public void onCancel(AmbilWarnaDialog dialog) {
        colorPicker = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // An open dialog is dismissed and reopened, keeping the color being chosen as the current
        // one while the original still comes from pickedColor.
        if (colorPicker != null) {
            final int currentColor = colorPicker.getColor();
            colorPicker.dismiss();
            colorPicker = new AmbilWarnaDialog(getActivity(), pickedColor, currentColor, this);
            colorPicker.show();
        }
        super.onConfigurationChanged(newConfig);
    }

    private void hideHint() {
        hintText.setVisibility(View.GONE);
    }

    private long insertCalendar() {
        // The insert returns a Uri whose last path segment is parsed as the new id; a segment that
        // is not a number throws, which saveCalendar reports.
        return Long.parseLong(buildCalendar().insert(getContext()).getLastPathSegment());
    }

    private long updateCalendar() {
        // Returns the edited calendar's id when the update reports success, otherwise 0.
        boolean result = buildCalendar()
                .update(editedCalendar, getContext());
        return result ? editedCalendar.getId() : 0;
    }
}
