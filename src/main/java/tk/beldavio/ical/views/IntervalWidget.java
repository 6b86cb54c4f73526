/*
 * A vertical compound view for choosing weekdays, a daily from/to time window and a repeat period
 * held by a nested PeriodicWidget. It inflates its layout, builds one checkbox per weekday and
 * starts with every day checked from 08:00 to 18:00. getInterval reads the boxes, parses "HH:MM"
 * from the two time labels and takes the period from PeriodicWidget; applyInterval pushes an
 * Interval back into the same controls. validate calls the caller's listener only when the input
 * passes, or when the user confirms the no-day dialog. When the view is not visible, both reading
 * and validation skip the controls.
 */
package tk.beldavio.ical.views;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;

import dates.Weekdays;

import app.resources.ResourceIds;
import app.resources.StringIds;
import app.resources.StyleableIds;
import app.resources.ViewIds;

import app.support.DialogFactory;
import app.support.HtmlUtils;

import tk.beldavio.ical.model.Interval;

public class IntervalWidget extends LinearLayout implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{

	/**
	 * Nested period editor; its enabled state follows the day boxes through updateEnabledState.
	 */
	private PeriodicWidget periodicWidget;
	/**
	 * One box per weekday name except the first name; box i shows name i + 1 and maps to Interval
	 * day i.
	 */
	private CheckBox[] dayBoxes;
	private TextView fromView;
	private TextView toView;

	public IntervalWidget(final Context context, final AttributeSet attributes)
	{
		super(context, attributes);
		init(attributes);
	}

	/**
	 * Used by validate to decide whether the no-day dialog is needed.
	 */
	private boolean anyDayChecked()
	{
		for (final CheckBox daybox : dayBoxes)
		{
			if (daybox.isChecked())
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Both times are placed on today's date, so only the time of day is compared. Equal times
	 * fail, so 08:00 to 08:00 is rejected. A failure also shows a toast, which is a side effect
	 * callers rely on.
	 */
	private boolean isStartBeforeEnd()
	{
		final Calendar from = toCalendar(fromView);
		final Calendar to = toCalendar(toView);

		if (from.compareTo(to) < 0)
		{
			return true;
		}

		showRangeError();
		return false;
	}

	/**
	 * Hour and minute are set and seconds and milliseconds cleared; the date keeps the current day.
	 */
	private Calendar toCalendar(final TextView view)
	{
		final int hour = parseHour(view);
		final int minute = parseMinute(view);
		final Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		return calendar;
	}

	private void init(final AttributeSet attributes)
	{
		final LayoutInflater inflater = LayoutInflater.from(getContext());
		// Inflating with this as root attaches the children, which the findViewById calls below
		// depend on.
		inflater.inflate(StringIds.intervalWidget, this);

		setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		setOrientation(LinearLayout.VERTICAL);

		this.periodicWidget = (PeriodicWidget) findViewById(ViewIds.intervalPeriodic);

		// Must run before setDefaultTimes, which checks every box. Checking a box fires
		// onCheckedChanged, so fromView, toView and periodicWidget must already be assigned when
		// setDefaultTimes runs.
		setupDayBoxes();

		this.fromView = (TextView) findViewById(ViewIds.intervalFrom);
		this.fromView.setOnClickListener(this);
		this.toView = (TextView) findViewById(ViewIds.intervalTo);
		this.toView.setOnClickListener(this);
		setDefaultTimes();

		// The period settings are read from this view's own XML attributes and forwarded.
		// applyAttributes is called only when at least one is present, because it rebuilds the
		// period spinner.
		if (attributes != null)
		{
			final TypedArray typedArray = getContext().obtainStyledAttributes(attributes, StyleableIds.periodicWidget);

			Boolean noneAllowed = null;
			if (typedArray.hasValue(StyleableIds.periodicWidgetNoneAllowed))
			{
				noneAllowed = Boolean.valueOf(typedArray.getBoolean(StyleableIds.periodicWidgetNoneAllowed, false));
			}

			String title = null;
			if (typedArray.hasValue(StyleableIds.periodicWidgetTitle))
			{
				title = getResources().getString(typedArray.getResourceId(StyleableIds.periodicWidgetTitle, 0));
			}

			Integer defaultMillis = null;
			if (typedArray.hasValue(StyleableIds.periodicWidgetDefaultMinutes))
			{
				// Converts minutes to milliseconds, so 15 becomes 900000.
				defaultMillis = Integer.valueOf(typedArray.getInt(StyleableIds.periodicWidgetDefaultMinutes, 0) * 60000);
			}
			typedArray.recycle();

			if (noneAllowed != null || title != null || defaultMillis != null)
			{
				this.periodicWidget.applyAttributes(noneAllowed, title, defaultMillis);
			}
		}
	}

	private void setupDayBoxes()
	{
		final LinearLayout checkBoxLayout = (LinearLayout) findViewById(ViewIds.intervalDayBoxes);
		final LinearLayout dayNameLayout = (LinearLayout) findViewById(ViewIds.intervalDayNames);

		final String[] days = Weekdays.getNames();

		// One box fewer than there are names, because the first name is skipped.
		this.dayBoxes = new CheckBox[days.length - 1];

		for (int i = 0; i < this.dayBoxes.length; i++)
		{
			final FrameLayout layout = new FrameLayout(getContext());
			final CheckBox checkBox = new CheckBox(getContext());

			this.dayBoxes[i] = checkBox;

			final FrameLayout.LayoutParams checkParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			checkParams.gravity = Gravity.CENTER_HORIZONTAL;
			layout.addView(checkBox, checkParams);

			// Width 0 with weight 1 gives each cell an equal share of the row. The name row uses
			// the same parameters, so each name lines up under its box.
			final LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
			checkBoxLayout.addView(layout, params);

			final TextView dayName = new TextView(getContext());
			dayName.setGravity(Gravity.CENTER);
			dayName.setText(days[i + 1]);

			final LayoutParams dayNameParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
			dayNameLayout.addView(dayName, dayNameParams);

			checkBox.setOnCheckedChangeListener(this);
		}
	}

	private void setDefaultTimes()
	{
		setTimeText(8, 0, this.fromView);
		setTimeText(18, 0, this.toView);

		for (final CheckBox dayBox : this.dayBoxes)
		{
			dayBox.setChecked(true);
		}
	}

	/**
	 * Sets the text of the view to the passed hour and minute.
	 */
	private void setTimeText(final int hour, final int minute, final TextView view)
	{
		// Two-digit fields, so hour 8 and minute 0 become "08:00". The underline and bold are only
		// spans, so the plain text still splits on the colon in parseHour and parseMinute.
		view.setText(HtmlUtils.fromHtml(String.format("<u><b>%02d:%02d</b></u>", hour, minute)));
	}

	private void showRangeError()
	{
		Toast.makeText(getContext(), getContext().getString(ResourceIds.intervalRangeError), Toast.LENGTH_LONG).show();
	}

	/**
	 * Updates the Enabled state of all dependent ui elements, after the user checked or unchecked
	 * one of the week days.
	 */
	private void updateEnabledState()
	{
		// When every day is unchecked, the time labels and the period widget are disabled.
		boolean enabled = false;

		// Enabled as long as at least one daybox is checked
		for (final CheckBox dayBox : this.dayBoxes)
		{
			if (dayBox.isChecked())
			{
				enabled = true;
				break;
			}
		}

		this.fromView.setEnabled(enabled);
		this.toView.setEnabled(enabled);
		this.periodicWidget.setEnabled(enabled);
	}

	public Interval getInterval()
	{
		// Hidden (invisible or gone) yields an empty Interval without reading any control.
		if (getVisibility() != View.VISIBLE)
		{
			return new Interval();
		}

		final Interval interval = new Interval();
		for (int i = 0; i < this.dayBoxes.length; i++)
		{
			interval.setDay(this.dayBoxes[i].isChecked(), i);
		}

		interval.setFrom(parseHour(this.fromView), parseMinute(this.fromView));
		interval.setTo(parseHour(this.toView), parseMinute(this.toView));
		interval.setInterval(this.periodicWidget.getTimeInMillis());

		return interval;
	}

	public void applyInterval(final Interval interval, final long minimumPeriodicMillis)
	{
		final long periodicMillis = interval.getInterval();
		// The minimum period is passed on, so a later isValid check compares against it.
		this.periodicWidget.setInterval(periodicMillis, minimumPeriodicMillis);

		// The interval's day array must not be longer than dayBoxes. Each setChecked fires
		// onCheckedChanged, so the enabled state follows the applied days.
		for (int i = 0; i < interval.getDays().length; i++)
		{
			this.dayBoxes[i].setChecked(interval.getDays()[i]);
		}

		setTimeText(interval.getFromHour(), interval.getFromMinute(), this.fromView);
		setTimeText(interval.getToHour(), interval.getToMinute(), this.toView);
	}

	public void validate(final DialogInterface.OnClickListener listener)
	{
		// A hidden widget passes at once; the listener always receives a null dialog and 0.
		if (getVisibility() != View.VISIBLE)
		{
			listener.onClick(null, 0);
			return;
		}

		if (!anyDayChecked())
		{
			// With no day checked, the user is asked rather than blocked. The listener given with
			// the OK/cancel pair forwards to the caller's listener, so confirming proceeds anyway.
			DialogFactory.showCustomDialog(getContext(), ResourceIds.noDayTitle, ResourceIds.noDayMessage, android.R.string.ok,
				android.R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						listener.onClick(null, 0);
					}
				}, null);
		}
		else if (!this.periodicWidget.isValid() || !isStartBeforeEnd())
		{
			// The period is checked first and short-circuits, so the time check and its toast run
			// only for a valid period. Each check shows its own error, and the listener is not
			// called.
			return;
		}
		else
		{
			listener.onClick(null, 0);
		}
	}

	@Override
	public void onClick(final View view)
	{
		// Only the two time labels open the picker.
		if (view != this.fromView && view != this.toView)
		{
			return;
		}

		final TextView target = (TextView) view;

		// The picker opens at the label's current time in 24-hour mode.
		final TimePickerDialog dialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener()
		{
			@Override
			public void onTimeSet(final TimePicker timePicker, final int hour, final int minute)
			{
				setTimeText(hour, minute, target);
				// The result is ignored; this only shows the range toast, and the new time stays
				// even when it is out of order.
				isStartBeforeEnd();
			}
		}, parseHour(target), parseMinute(target), true);

		dialog.show();
	}

	private int parseHour(final TextView view)
	{
		return Integer.parseInt(view.getText().toString().split(":")[0]);
	}

	private int parseMinute(final TextView view)
	{
		return Integer.parseInt(view.getText().toString().split(":")[1]);
	}

	@Override
	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
	{
		// Any day box change recomputes the enabled state from all boxes.
		updateEnabledState();
	}
}
