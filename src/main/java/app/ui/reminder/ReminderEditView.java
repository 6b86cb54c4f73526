/*
 * One editable reminder row: a number field, a unit spinner, a method spinner and an action
 * button. bindReminder turns a reminder's milliseconds into the largest whole unit (weeks, days,
 * hours, else minutes) and getTimeInMillis multiplies back, with spinner positions 0 to 3 standing
 * for minutes, hours, days and weeks. updateForCalendar can hide the method spinner, which makes
 * getReminder fall back to an alert.
 */
package app.ui.reminder;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.resources.AttrIds;
import app.resources.ResourceIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.Reminder;

public class ReminderEditView extends LinearLayout {
    private TextView durationText;
    private Spinner unitSpinner;
    private Spinner methodSpinner;
    private ImageView button;

    public ReminderEditView(Context context, Reminder r) {
        super(context);
        bindReminder(r);
    }

    private void bindReminder(Reminder r) {
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // The two-argument inflate attaches the inflated children directly to this row, so the
        // lookups below find them.
        LayoutInflater.from(getContext()).inflate(StringIds.reminderItem, this);

        unitSpinner = (Spinner) findViewById(ViewIds.reminderUnit);
        durationText = (TextView) findViewById(ViewIds.reminderTime);
        methodSpinner = (Spinner) findViewById(ViewIds.reminderMethod);
        button = (ImageView) findViewById(ViewIds.reminderButton);

        ArrayAdapter<CharSequence> adapter;
        adapter = ArrayAdapter.createFromResource(getContext(), AttrIds.reminderUnits, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitSpinner.setAdapter(adapter);

        adapter = ArrayAdapter.createFromResource(getContext(), AttrIds.reminderMethods, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        methodSpinner.setAdapter(adapter);

        if (r != null) {
            long time = r.getTimeInMs();
            // Picks the largest unit that divides the time exactly: 172,800,000 ms is not a whole
            // number of weeks but is 2 days, so it shows 2 at position 2; 5,400,000 ms shows 90
            // minutes; leftover seconds are dropped by the minute division.
            if (time % (1000 * 60 * 60 * 24 * 7) == 0) {
                durationText.setText(Long.toString(time / (1000 * 60 * 60 * 24 * 7)));
                unitSpinner.setSelection(3);
            }
            else if (time % (1000 * 60 * 60 * 24) == 0) {
                durationText.setText(Long.toString(time / (1000 * 60 * 60 * 24)));
                unitSpinner.setSelection(2);
            }
            else if (time % (1000 * 60 * 60) == 0) {
                durationText.setText(Long.toString(time / (1000 * 60 * 60)));
                unitSpinner.setSelection(1);
            }
            else {
                durationText.setText(Long.toString(time / (1000 * 60)));
                unitSpinner.setSelection(0);
            }

            // Email maps to position 1 and any other method to position 0, the same positions
            // getReminder reads back.
            if (r.getMethod() == Reminder.METHOD_EMAIL) {
                methodSpinner.setSelection(1);
            }
            else {
                methodSpinner.setSelection(0);
            }
        }
    }

    public boolean isTimeAtLeast(long time) {
        if (TextUtils.isEmpty(durationText.getText())) {
            return false;
        }

        long timeInMs = this.getTimeInMillis();
        // Zero counts as not set, so an empty or zero duration never passes, even when time is 0.
        return timeInMs != 0 && timeInMs >= time;
    }

    public void showTimeError(boolean showError) {
        // The error text is always set; showError only decides whether focus moves to the field.
        durationText.setError(getContext().getString(ResourceIds.invalidReminderTime));
        if (showError) {
            durationText.requestFocus();
        }
    }

    public Reminder getReminder() {
        int method;
        // A hidden method spinner forces an alert whatever its selection still is.
        if (methodSpinner.getVisibility() == GONE) {
            method = Reminder.METHOD_ALERT;
        }
        else if (methodSpinner.getSelectedItemPosition() == 1) {
            method = Reminder.METHOD_EMAIL;
        }
        else {
            method = Reminder.METHOD_ALERT;
        }

        return new Reminder(getTimeInMillis(), method);
    }

    public long getTimeInMillis() {
        if (TextUtils.isEmpty(durationText.getText())) {
            return 0;
        }

        // Non-numeric text makes Long.parseLong throw NumberFormatException, which reaches the
        // caller; a very large count can wrap when multiplied below.
        long multiplier = Long.parseLong(durationText.getText().toString());

        long spinnerTime;
        // ArrayAdapter item ids equal positions, so this matches the positions set in
        // bindReminder; any other id, such as no selection, yields 0. For example, 3 at position 1
        // gives 3 × 3,600,000 = 10,800,000 ms.
        long spinnerItem = unitSpinner.getSelectedItemId();
        if (spinnerItem == 0) {
            spinnerTime = 60 * 1000;
        }
        else if (spinnerItem == 1) {
            spinnerTime = 60 * 60 * 1000;
        }
        else if (spinnerItem == 2) {
            spinnerTime = 24 * 60 * 60 * 1000;
        }
        else if (spinnerItem == 3) {
            spinnerTime = 7 * 24 * 60 * 60 * 1000;
        }
        else {
            return 0;
        }

        return spinnerTime * multiplier;
    }

    @Override
    public void setOnClickListener(final OnClickListener listener) {
        if (listener == null) {
            button.setOnClickListener(listener);
        }
        else {
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(ReminderEditView.this);
                }
            });
        }
    }

    public void updateForCalendar(AndroidCalendar calendar) {
        methodSpinner.setVisibility(calendar.supportsReminderEmail() ? VISIBLE : GONE);
    }

    public ImageView getButton() {
        return button;
    }
}
