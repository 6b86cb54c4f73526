/*
 * Edits a time period as a number plus a unit spinner and converts it to milliseconds. Units come
 * from a resource array whose first entry stands for a zero period; when noneAllowed is true that
 * entry is removed, so spinner positions sit one below the unit codes 1 to 4 (minute, hour, day,
 * week) that getTimeInMillis uses. setInterval fills the controls from milliseconds and stores the
 * minimum that isValid enforces. The title is shown only while the entered period is below
 * defaultMillis, and applyAttributes rebuilds the spinner to apply changed settings.
 */
package tk.beldavio.ical.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.collect.Lists;

import java.util.List;

import app.resources.AttrIds;
import app.resources.ResourceIds;
import app.resources.StringIds;
import app.resources.StyleableIds;
import app.resources.ViewIds;

public class PeriodicWidget extends LinearLayout {

	/**
	 * Milliseconds per minute, hour, day and week: 60000, 3600000, 86400000, 604800000.
	 */
	private static final long MIN_MULTIPLIER = 60000L;
	private static final long HR_MULTIPLIER = 3600000L;
	private static final long DAY_MULTIPLIER = 86400000L;
	private static final long WEEK_MULTIPLIER = 604800000L;

	/**
	 * Threshold for showing the title; it stays 0 unless set by attributes.
	 */
	private int defaultMillis;
	private boolean noneAllowed = false;
	private EditText valueField;
	private Spinner unitSpinner;
	/**
	 * Lower bound enforced by isValid; it is set only through setInterval.
	 */
	private long minimumMillis = 0;
	private TextView titleView;
	private String title;

	public PeriodicWidget(final Context context, final AttributeSet attributes) {
		super(context, attributes);
		init(attributes);
	}

	private void init(final AttributeSet attributes) {
		setOrientation(LinearLayout.VERTICAL);

		final TypedArray typedArray = getContext().obtainStyledAttributes(attributes, StyleableIds.periodicWidget);
		this.noneAllowed = typedArray.getBoolean(StyleableIds.periodicWidgetNoneAllowed, false);
		// Title and default are read only when both attributes are present; applyAttributes can
		// set them one at a time.
		if (typedArray.hasValue(StyleableIds.periodicWidgetTitle) && typedArray.hasValue(StyleableIds.periodicWidgetDefaultMinutes)) {
			this.title = getResources().getString(typedArray.getResourceId(StyleableIds.periodicWidgetTitle, 0));
			// Minutes to milliseconds, so 30 becomes 1800000.
			this.defaultMillis = typedArray.getInt(StyleableIds.periodicWidgetDefaultMinutes, 0) * 60000;
		}
		typedArray.recycle();

		final LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(StringIds.periodicWidget, this);

		this.unitSpinner = (Spinner) findViewById(ViewIds.periodicUnit);
		this.valueField = (EditText) findViewById(ViewIds.periodicValue);

		this.titleView = (TextView) findViewById(ViewIds.periodicTitle);
		if(this.title != null) {
			this.titleView.setText(this.title);
		}

		setupUnitSpinner();
	}

	private void setupUnitSpinner() {
		// Copied into a mutable list so the first entry can be removed.
		final List<CharSequence> units = Lists.newArrayList(getContext().getResources().getTextArray(AttrIds.periodUnits));
		if (this.noneAllowed) {
			units.remove(0);
		}

		final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getContext(),
			android.R.layout.simple_spinner_item, units);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.unitSpinner.setAdapter(adapter);

		this.unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(final AdapterView<?> adapterView, final View view, final int toPos, final long id) {
				if (!PeriodicWidget.this.noneAllowed) {
					// While the zero entry exists, position 0 hides the number (INVISIBLE keeps
					// its space) and clears any stale error.
					PeriodicWidget.this.valueField.setVisibility(toPos != 0 ? View.VISIBLE : View.INVISIBLE);
					PeriodicWidget.this.valueField.setError(null);
				}

				updateTitleVisibility();

			}

			@Override
			public void onNothingSelected(final AdapterView<?> adapterView) {
			}
		});

		this.valueField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
			}

			@Override
			public void afterTextChanged(final Editable s) {
				updateTitleVisibility();
			}
		});

		// Starts on the first entry and refreshes the title for it.
		this.unitSpinner.setSelection(0);
		updateTitleVisibility();
	}

	private void showValueError() {
		// The minimum is shown in whole minutes, so 900000 ms is shown as "15".
		this.valueField.setError(getContext().getString(ResourceIds.periodTooShortError,
			Integer.toString((int) (this.minimumMillis / MIN_MULTIPLIER))));
		this.valueField.requestFocus();
	}

	private void updateTitleVisibility() {
		if (this.title == null) { return; }

		final int position = this.unitSpinner.getSelectedItemPosition();
		// Shown only when a nonzero unit is in effect and the period is below the default. Empty
		// text counts as 600000 ms here, through getTimeInMillis.
		final boolean show = (this.noneAllowed || position != 0)
			&& getTimeInMillis() < this.defaultMillis;
		this.titleView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Picks the largest of day, hour and minute that divides the value evenly; weeks are never
	 * chosen. 172800000 gives "2" days, 7200000 gives "2" hours, 5400000 gives "90" minutes.
	 * Minute division truncates, and zero leaves the text unchanged.
	 */
	public void setInterval(final long millis, final long minimumMillis) {
		this.minimumMillis = minimumMillis;

		int selectedIndex = 0;
		if (millis == 0) {
			selectedIndex = 0;
		}
		else if ((millis % DAY_MULTIPLIER) == 0) {
			this.valueField.setText(Long.toString(millis / DAY_MULTIPLIER));
			selectedIndex = 3;
		}
		else if ((millis % HR_MULTIPLIER) == 0) {
			this.valueField.setText(Long.toString(millis / HR_MULTIPLIER));
			selectedIndex = 2;
		}
		else {
			this.valueField.setText(Long.toString(millis / MIN_MULTIPLIER));
			selectedIndex = 1;
		}

		if (selectedIndex > 0 && this.noneAllowed) {
			// A nonzero index is shifted down to match the shortened unit list.
			selectedIndex = selectedIndex - 1;
		}

		this.unitSpinner.setSelection(selectedIndex);
		this.valueField.setSelection(this.valueField.getText().length());
	}

	public boolean isValid() {
		if (this.noneAllowed || this.unitSpinner.getSelectedItemPosition() > 0) {
			// A value is required whenever a real unit is in effect. Empty text, a zero period or
			// a period under minimumMillis all show the error and fail.
			if (TextUtils.isEmpty(this.valueField.getText())) {
				showValueError();
				return false;
			}
			else {
				final long period = getTimeInMillis();
				if (period == 0 || period < this.minimumMillis) {
					showValueError();
					return false;
				}
			}
		}

		return true;
	}

	public long getTimeInMillis() {
		// The zero entry yields 0, and empty text with a real unit yields 600000 ms (ten minutes).
		if (!this.noneAllowed && this.unitSpinner.getSelectedItemPosition() == 0) { return 0; }
		else {
			if (TextUtils.isEmpty(this.valueField.getText())) { return 600000; }
		}

		final long value = Long.parseLong(this.valueField.getText().toString());
		// ArrayAdapter item ids equal positions. When noneAllowed is true, position 1 becomes code
		// 2 (hours), so a value of 3 gives 10800000. Any other code yields 0.
		long unitSelection = this.unitSpinner.getSelectedItemId();
		if (this.noneAllowed) {
			unitSelection++;
		}

		long multiplier = 0;
		if (unitSelection == 1) {
			multiplier = MIN_MULTIPLIER;
		}
		else if (unitSelection == 2) {
			multiplier = HR_MULTIPLIER;
		}
		else if (unitSelection == 3) {
			multiplier = DAY_MULTIPLIER;
		}
		else if (unitSelection == 4) {
			multiplier = WEEK_MULTIPLIER;
		}
		else {
			multiplier = 0;
		}

		return (value * multiplier);
	}

	public void applyAttributes(final Boolean noneAllowed, final String title,
		final Integer defaultMillis) {
		// Null arguments keep the current setting.
		if (noneAllowed != null) {
			this.noneAllowed = noneAllowed.booleanValue();
		}

		if (title != null) {
			this.title = title;
			this.titleView.setText(this.title);
		}

		if (defaultMillis != null) {
			this.defaultMillis = defaultMillis;
		}

		// Rebuilds the adapter so a changed noneAllowed alters the unit list; this also resets the
		// selection to the first entry.
		setupUnitSpinner();
	}

	@Override
	public void setEnabled(final boolean enabled) {
		this.valueField.setEnabled(enabled);
		this.unitSpinner.setEnabled(enabled);
	}
}
