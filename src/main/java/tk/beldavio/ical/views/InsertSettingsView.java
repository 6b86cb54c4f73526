/*
 * Import options form that maps many help checkboxes, an availability spinner, tag fields and an
 * encoding title onto an ImportConfiguration and back. populate must run first: it stores the
 * calendar fragment that getCalendar and the tag picker rely on, fills the reminder widget and
 * then calls setImportConfiguration. Checkbox changes run updateEnabledStates, which hides the
 * reminder controls and disables boxes that conflict with reset or merge; restoring a
 * configuration detaches the listener for each box and refreshes once at the end. Tags for the
 * current calendar are fetched by a DialogTask and offered in a single-choice dialog.
 */
package tk.beldavio.ical.views;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import util.KeyboardUtils;

import app.resources.ResourceIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.ui2.AppConstants;

import app.calendar.task.DialogTask;
import app.fragments.BaseCalendarFragment;
import app.provider.proxy.BaseProvider;
import app.support.DialogFactory;
import app.support.HtmlUtils;
import app.ui.loading.LoadingErrorView;

import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.ExtendedProperty;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.Reminder;
import tk.beldavio.ical.processor._import.ImportConfiguration;

public class InsertSettingsView extends LinearLayout implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    private TextView titleView;
    /**
     * Set only by populate; getCalendar dereferences it whenever no override calendar is set.
     */
    private BaseCalendarFragment calendarProvider;
    private HelpCheckBox resetOnImportBox;

    private HelpCheckBox ignoreDuplicatesBox;
    private HelpCheckBox mergeBox;
    private HelpCheckBox replaceBox;
    private HelpCheckBox appendBox;
    private HelpCheckBox archiveBox;
    private HelpCheckBox remoteOnlyBox;

    private HelpCheckBox includeNotesBox;
    private HelpCheckBox includeLocationBox;
    private HelpCheckBox includeAttendeesBox;

    private HelpCheckBox reminderEnabledBox;
    private HelpCheckBox reminderOptionBox;
    private CheckBox toggleCheckBox;
    private CheckBox subToggleCheckBox;

    private HelpCheckBox stripHtmlBox;
    private HelpCheckBox stripLinksBox;
    private HelpCheckBox ignoreCaseBox;
    private HelpCheckBox trimBox;

    private HelpCheckBox skipDuplicatesBox;
    private HelpCheckBox skipEmptyBox;

    private HelpCheckBox ignoreAllDayBox;
    private HelpCheckBox keepLocalBox;
    private HelpCheckBox useTimeZoneBox;

    /**
     * Expanders: defaultCheckable opens when the configuration needs custom parsing, and
     * reminderCheckable follows the reminder box in populate.
     */
    private Checkable defaultCheckable;
    private Checkable reminderCheckable;
    private Spinner modeSpinner;

    private EditText tagNameField;
    private EditText tagIgnoreDaysField;
    private View clearTagButton;
    private ReminderWidget reminderWidget;
    /**
     * When non-null, it takes precedence over the fragment's top calendar for reminders and tag
     * lookups.
     */
    private AndroidCalendar overrideCalendar;

    public InsertSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * The day count is multiplied by a day's milliseconds in long arithmetic. For example, "3"
     * gives 259,200,000 ms.
     */
    private long getTagIgnoreDurationInMS() {
        String text = tagIgnoreDaysField.getText().toString();
        // Only plain digit strings count; empty text, signs, spaces or decimals give 0.
        if (text.matches("[0-9]+")) {
            return (Long.parseLong(text) * AppConstants.oneDayMillis);
        } else {
            return 0;
        }
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(StringIds.view_insert_settings, this, true);
        setOrientation(VERTICAL);

        // The boxes are bound before any listener is attached below.
        bindCheckBoxes();
        reminderWidget = (ReminderWidget) findViewById(ViewIds.insert_reminder_widget);
        reminderCheckable = (Checkable) findViewById(ViewIds.insert_reminder_expander);
        defaultCheckable = (Checkable) findViewById(ViewIds.insert_default_expander);
        modeSpinner = (Spinner) findViewById(ViewIds.insert_mode_spinner);


        // reminderOptionBox and subToggleCheckBox get no listener, so changing them never triggers
        // updateEnabledStates.
        includeNotesBox.setOnCheckedChangeListener(this);
        includeLocationBox.setOnCheckedChangeListener(this);
        includeAttendeesBox.setOnCheckedChangeListener(this);
        reminderEnabledBox.setOnCheckedChangeListener(this);
        resetOnImportBox.setOnCheckedChangeListener(this);
        ignoreDuplicatesBox.setOnCheckedChangeListener(this);
        mergeBox.setOnCheckedChangeListener(this);
        replaceBox.setOnCheckedChangeListener(this);
        appendBox.setOnCheckedChangeListener(this);
        archiveBox.setOnCheckedChangeListener(this);
        remoteOnlyBox.setOnCheckedChangeListener(this);
        stripHtmlBox.setOnCheckedChangeListener(this);
        stripLinksBox.setOnCheckedChangeListener(this);
        ignoreCaseBox.setOnCheckedChangeListener(this);
        toggleCheckBox.setOnCheckedChangeListener(this);
        trimBox.setOnCheckedChangeListener(this);
        skipEmptyBox.setOnCheckedChangeListener(this);
        skipDuplicatesBox.setOnCheckedChangeListener(this);
        ignoreAllDayBox.setOnCheckedChangeListener(this);
        keepLocalBox.setOnCheckedChangeListener(this);
        useTimeZoneBox.setOnCheckedChangeListener(this);


        tagNameField = (EditText) findViewById(ViewIds.insert_tag_name);
        tagIgnoreDaysField = (EditText) findViewById(ViewIds.insert_tag_ignore_days);
        clearTagButton = findViewById(ViewIds.insert_clear_tag);


        // Shows the clear button only while the tag field holds text.
        tagNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    clearTagButton.setVisibility(VISIBLE);
                } else {
                    clearTagButton.setVisibility(GONE);
                }
            }
        });

        // Runs after the watcher is added, so the empty text hides the clear button from the
        // start.
        tagNameField.setText(null);


        // The touch listener replaces the spinner's own dropdown with the tag picker.
        findViewById(ViewIds.insert_tag_spinner).setOnTouchListener((v, event) -> onSpinnerTouch(v, event));

        titleView = (TextView) findViewById(ViewIds.insert_title);
        titleView.setOnClickListener(this);
        // Applies the dependency rules to whatever states the layout declares.
        updateEnabledStates();
    }

    /**
     * Each cast assumes the layout declares the id with a matching view type; a missing id leaves
     * its field null.
     */
    private void bindCheckBoxes() {
        toggleCheckBox = (CheckBox) findViewById(ViewIds.insert_toggle);
        subToggleCheckBox = (CheckBox) findViewById(ViewIds.insert_sub_toggle);
        includeNotesBox = (HelpCheckBox) findViewById(ViewIds.insert_include_notes);
        includeLocationBox = (HelpCheckBox) findViewById(ViewIds.insert_include_location);
        includeAttendeesBox = (HelpCheckBox) findViewById(ViewIds.insert_include_attendees);

        resetOnImportBox = (HelpCheckBox) findViewById(ViewIds.insert_reset_on_import);
        ignoreDuplicatesBox = (HelpCheckBox) findViewById(ViewIds.insert_ignore_duplicates);

        reminderEnabledBox = (HelpCheckBox) findViewById(ViewIds.insert_reminder_enabled);
        reminderOptionBox = (HelpCheckBox) findViewById(ViewIds.insert_reminder_option);
        mergeBox = (HelpCheckBox) findViewById(ViewIds.insert_merge);
        replaceBox = (HelpCheckBox) findViewById(ViewIds.insert_replace);
        appendBox = (HelpCheckBox) findViewById(ViewIds.insert_append);
        archiveBox = (HelpCheckBox) findViewById(ViewIds.insert_archive);
        remoteOnlyBox = (HelpCheckBox) findViewById(ViewIds.insert_remote_only);
        stripHtmlBox = (HelpCheckBox) findViewById(ViewIds.insert_strip_html);
        stripLinksBox = (HelpCheckBox) findViewById(ViewIds.insert_strip_links);
        ignoreCaseBox = (HelpCheckBox) findViewById(ViewIds.insert_ignore_case);
        trimBox = (HelpCheckBox) findViewById(ViewIds.insert_trim);
        skipEmptyBox = (HelpCheckBox) findViewById(ViewIds.insert_skip_empty);
        skipDuplicatesBox = (HelpCheckBox) findViewById(ViewIds.insert_skip_duplicates);
        ignoreAllDayBox = (HelpCheckBox) findViewById(ViewIds.insert_ignore_all_day);
        keepLocalBox = (HelpCheckBox) findViewById(ViewIds.insert_keep_local);
        useTimeZoneBox = (HelpCheckBox) findViewById(ViewIds.insert_use_time_zone);


    }

    private boolean onSpinnerTouch(View v, MotionEvent event) {
        // Opens on release only; returning true for every event keeps the spinner from opening
        // itself.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            showTagPicker();
        }
        return true;

    }


    /**
     * Callback of the remove-confirmation dialog: it unchecks the reset box and refreshes the
     * dependent boxes.
     */
    private void onResetConfirmed(DialogInterface dialog, int which) {
        resetOnImportBox.setChecked(false);
        updateEnabledStates();
    }


    private void setTitleText(String text) {
        // Null clears the text so the hint shows; any other value is underlined, e.g. "UTF-8"
        // becomes "<u>UTF-8</u>" rendered as HTML.
        if (text == null)
            titleView.setText(text);
        else
            titleView.setText(formatTitle(text));

    }


    /**
     * Detaching the listener keeps a restored value from opening the reset dialog or refreshing
     * the states once for each box.
     */
    private void setCheckedSilently(HelpCheckBox checkbox, boolean checked) {
        checkbox.setOnCheckedChangeListener(null);
        checkbox.setChecked(checked);
        checkbox.setOnCheckedChangeListener(this);
    }

    private void updateEnabledStates() {

        // The reminder widget and its extra option are shown only while reminders are enabled.
        boolean reminder = reminderEnabledBox.isChecked();
        reminderWidget.setVisibility(reminder ? VISIBLE : GONE);
        reminderOptionBox.setVisibility(reminder ? VISIBLE : GONE);

        boolean resetOnImport = resetOnImportBox.isChecked();
        boolean merge = mergeBox.isChecked();
        // Reset disables merge, and reset or merge disables replace, append and archive; disabled
        // boxes keep their checked value, which getImportConfiguration still reads.
        mergeBox.setEnabled(!resetOnImport);
        replaceBox.setEnabled(!resetOnImport && !merge);
        appendBox.setEnabled(!resetOnImport && !merge);
        archiveBox.setEnabled(!resetOnImport && !merge);


    }

    /**
     * The box-to-setting pairing here must mirror setImportConfiguration exactly, or a saved
     * setting comes back on a different box.
     */
    public ImportConfiguration getImportConfiguration() {
        ImportConfiguration config = new ImportConfiguration();
        config.setPurge(resetOnImportBox.isChecked());

        config.setDontUseExtendedSearch(ignoreDuplicatesBox.isChecked());
        config.setPurgeEvents(mergeBox.isChecked());
        config.setPurgeAttendee(replaceBox.isChecked());
        config.setPurgeReminder(appendBox.isChecked());
        config.setPreferAttendeeLocal(archiveBox.isChecked());
        config.setAlwaysAddReminder(reminderOptionBox.isChecked());
        config.setDeleteFileAfterImport(remoteOnlyBox.isChecked());


        config.setUseAttendees(includeNotesBox.isChecked());
        config.setSkipReminders(includeLocationBox.isChecked());
        config.setSkipRemindersAllDay(includeAttendeesBox.isChecked());


        config.setFixT000000ToAllDay(stripHtmlBox.isChecked());
        config.setDontFixPT0SEvents(stripLinksBox.isChecked());
        config.setForcedLocalTimezone(ignoreCaseBox.isChecked());
        config.setDiscardOrganizer(trimBox.isChecked());
        config.setConnectWithSameUid(skipEmptyBox.isChecked());


        config.setChooseFloatingTZ(skipDuplicatesBox.isChecked());

        // Spinner positions map to availability: 1 is free, 2 is busy, and anything else is
        // neither.
        config.setOverrideAvailabilityFree(modeSpinner.getSelectedItemPosition() == 1);
        config.setOverrideAvailabilityBusy(modeSpinner.getSelectedItemPosition() == 2);

        config.setSkipTimezoneParsing(ignoreAllDayBox.isChecked());


        config.setSkipAllDayEvents(keepLocalBox.isChecked());
        config.setOnlyAllDayEvents(useTimeZoneBox.isChecked());

        // An empty tag stores no tag and a zero duration; the day field is ignored in that case.
        if (!TextUtils.isEmpty(tagNameField.getText())) {
            config.setTagWithIgnoreDuration(tagNameField.getText().toString(), getTagIgnoreDurationInMS());
        } else {
            config.setTagWithIgnoreDuration(null, 0);

        }

        // The underlined display text converts back to the plain charset name; the hint is not
        // part of getText, so an untouched title gives a null encoding.
        if (!TextUtils.isEmpty(titleView.getText())) {
            config.setEncoding(titleView.getText().toString());
        } else {
            config.setEncoding(null);
        }
        return config;
    }

    public void populate(BaseCalendarFragment calendarProvider, List<Reminder> reminders, ImportConfiguration config, boolean defaultBehaviour, boolean preSelectCalendar, boolean defaultCalendar) {
        // Stored first because getCalendar, called just below, falls back to it.
        this.calendarProvider = calendarProvider;

        // Reminders are enabled when at least one is given; since the listener is attached, this
        // also runs updateEnabledStates if the state changes.
        reminderEnabledBox.setChecked(reminders != null && reminders.size() > 0);
        this.reminderCheckable.setChecked(reminderEnabledBox.isChecked());
        reminderWidget.setReminders(reminders, 0, getCalendar());


        // The calendar toggle is shown only for default behaviour, and it is pre-checked only when
        // a calendar is also preselected.
        findViewById(ViewIds.insert_toggle_container).setVisibility(defaultBehaviour ? View.VISIBLE : View.GONE);
        toggleCheckBox.setChecked(defaultBehaviour && preSelectCalendar);
        subToggleCheckBox.setChecked(defaultCalendar);

        setImportConfiguration(config);
    }

    public boolean validate() {
        // Reminder entries are validated only while reminders are enabled; otherwise the form
        // always passes.
        if (isReminderEnabled()) {
            return reminderWidget.validateReminders();
        }
        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The calendar toggle only shows or hides its sub-toggle and skips the dependency refresh.
        if (buttonView == toggleCheckBox) {
            subToggleCheckBox.setVisibility(isChecked ? VISIBLE : GONE);
            return;
        }

        // Checking reset asks for confirmation; the box stays checked unless the dialog's callback
        // unchecks it.
        if (buttonView == resetOnImportBox.getCheckBox()) {
            if (isChecked) {
                DialogFactory.showConfirmRemoveDialog(getContext(), ((dialog, which1) -> onResetConfirmed(dialog, which1)));
            }
        }
        updateEnabledStates();
    }

    public void setImportConfiguration(ImportConfiguration config) {
        setCheckedSilently(includeNotesBox, config.getUseAttendees());
        setCheckedSilently(includeLocationBox, config.getSkipReminders());
        setCheckedSilently(includeAttendeesBox, config.getSkipRemindersAllDay());

        setCheckedSilently(resetOnImportBox, config.getPurge());

        setCheckedSilently(ignoreDuplicatesBox, config.getDontUseExtendedSearch());
        setCheckedSilently(mergeBox, config.getPurgeEvents());
        setCheckedSilently(replaceBox, config.getPurgeAttendee());
        setCheckedSilently(appendBox, config.getPurgeReminder());
        setCheckedSilently(archiveBox, config.getPreferAttendeeLocal());
        setCheckedSilently(reminderOptionBox, config.getAlwaysAddReminder());
        setCheckedSilently(remoteOnlyBox, config.getDeleteFileAfterImport());

        setCheckedSilently(stripHtmlBox, config.getFixT000000ToAllDay());
        setCheckedSilently(stripLinksBox, config.getDontFixPT0SEvents());
        setCheckedSilently(ignoreCaseBox, config.getForcedLocalTimezone());
        setCheckedSilently(trimBox, config.getDiscardOrganizer());
        setCheckedSilently(skipEmptyBox, config.getConnectWithSameUid());
        setCheckedSilently(skipDuplicatesBox, config.getChooseFloatingTZ());


        setCheckedSilently(ignoreAllDayBox, config.getSkipTimezoneParsing());
        setCheckedSilently(keepLocalBox, config.getSkipAllDayEvents());
        setCheckedSilently(useTimeZoneBox, config.getOnlyAllDayEvents());


        // Free wins if both availability overrides are set; neither selects position 0.
        if (config.getOverrideAvailabilityFree()) {
            modeSpinner.setSelection(1);
        } else if (config.getOverrideAvailabilityBusy()) {
            modeSpinner.setSelection(2);
        } else {
            modeSpinner.setSelection(0);
        }


        // The hint is always refreshed, but the title and tag fields change only for non-null
        // values, so a null leaves whatever was shown before.
        titleView.setHint(formatTitle(getContext().getString(ResourceIds.encoding_hint)));
        if (config.getEncoding() != null) {
            titleView.setText(formatTitle(config.getEncoding()));
        }

        if (config.getTag() != null) {
            tagNameField.setText(config.getTag());
            tagNameField.setSelection(tagNameField.length());
            // Whole days by integer division, e.g. 259,200,000 ms gives "3" and a day and a half
            // gives "1".
            tagIgnoreDaysField.setText(String.format("%d", config.getTagIgnoreDurationInMs() / AppConstants.oneDayMillis));

        }

        updateEnabledStates();
        // Expands the default section only when the configuration needs custom parsing.
        defaultCheckable.setChecked(config.requiresCustomParsing());

    }


    public void setInputType(CredentialInputAdapter.TYPE type) { // may be null
        // Null and every type other than FILE, WEBDAV and FTP hide and uncheck the box, so it
        // can't add a true value to the configuration.
        if (type == null) {
            remoteOnlyBox.setChecked(false);
            remoteOnlyBox.setVisibility(GONE);
        } else {
            switch (type) {
                case FILE:
                    // fallthrough
                case WEBDAV:
                    // fallthrough
                case FTP:
                    // Showing the box keeps its current check.
                    remoteOnlyBox.setVisibility(VISIBLE);
                    break;

                default:
                    remoteOnlyBox.setChecked(false);
                    remoteOnlyBox.setVisibility(GONE);
                    break;
            }
        }
    }

    public void setOverrideCalendar(AndroidCalendar androidCalendar) {
        // The override is also handed to the reminder widget so its reminders use the new
        // calendar.
        this.overrideCalendar = androidCalendar;
        setRemindersCalendar(androidCalendar);
    }

    private AndroidCalendar getCalendar() {
        // Without an override, populate must have run first, or calendarProvider is null.
        return overrideCalendar == null ? calendarProvider.getTopCalendar() : overrideCalendar;
    }

    private CharSequence formatTitle(String encoding) {
        // The encoding is inserted into the markup as is and parsed as HTML.
        return HtmlUtils.fromHtml("<u>" + encoding + "</u>");
    }

    public void hideKeyboard() {
        KeyboardUtils.hideKeyboard(tagNameField);
    }


    /**
     * Returns the widget's reminders even when reminders are disabled; isReminderEnabled tells the
     * two cases apart.
     */
    public ArrayList<Reminder> getReminders() {
        return reminderWidget.getReminders();
    }

    public void showKeyboard() {
        KeyboardUtils.showKeyboard(tagNameField);
    }

    @Override
    public void onClick(View v) {
        // titleView is the only view registered here, so this always opens the charset picker, and
        // the chosen name becomes the underlined title.
        DialogFactory.showCharsetPicker(getContext(), charset -> setTitleText(charset));
    }

    public void showTagPicker() {
        // Uses calendarProvider both as the task's fragment and for its error view, so populate
        // must have run.
        new TagPickerTask(calendarProvider, calendarProvider.getContentView()).execute();
    }

    public void setRemindersCalendar(AndroidCalendar androidCalendar) {
        reminderWidget.setCalendar(androidCalendar);
    }

    public boolean isToggleChecked() {
        return toggleCheckBox.isChecked();
    }


    public boolean isSubToggleChecked() {
        return subToggleCheckBox.isChecked();
    }

    public boolean isReminderEnabled() {
        return reminderEnabledBox.isChecked();
    }

    /**
     * Loads the current calendar's tags and offers them in a single-choice dialog: doInBackground
     * passes to fetchTags and onSuccess to showTagResults.
     */
    public class TagPickerTask extends DialogTask {
        TagPickerTask(Fragment fragment, LoadingErrorView errorView) {

            super(fragment, errorView);
        }

        private void selectTag(List tags, DialogInterface dialog, int which) {
            // which indexes the same list shown in the dialog; the cursor is moved to the end of
            // the chosen tag.
            tagNameField.setText((CharSequence) tags.get(which));
            tagNameField.setSelection(tagNameField.length());
        }


        protected void showTagResults(List result) {
            // The superclass handling runs before the result is shown.
            super.onSuccess(result);
            // An empty list shows a short toast instead of an empty dialog.
            if (result.isEmpty()) {
                Toast.makeText(getContext(), ResourceIds.no_tags_found, Toast.LENGTH_SHORT).show();
            } else {
                DialogFactory.showSingleChoice(getContext(), result, (dialog, which) -> selectTag(result, dialog, which));
            }
        }


        protected List fetchTags(Void input) {
            // Tags are read through the content resolver for the calendar that getCalendar picks
            // at fetch time.
            return ExtendedProperty.getTags(BaseProvider.forResolver(getContext()), getCalendar());
        }


        @Override
        protected Object doInBackground(Object input) {
            // The input is unused; fetchTags reads the calendar instead.
            return fetchTags((Void) input);
        }


        @Override
        protected void onSuccess(Object result) {
            showTagResults((List) result);
        }
    }
}
