package tk.beldavio.ical.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.resources.ResourceIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import tk.beldavio.ical.model.SyncRange;

/**
 * Limits a CalDAV sync to the days back and days ahead of today. Unchecked means no range: the
 * whole calendar is synced (and sync tokens may be used).
 */
public class SyncRangeView extends LinearLayout
{
	private CheckBox	enabledBox;
	private EditText	daysBackEdit;
	private EditText	daysFutureEdit;

	public SyncRangeView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	private void init()
	{
		LayoutInflater.from(getContext()).inflate(StringIds.syncRangeView, this);

		this.enabledBox = (CheckBox) findViewById(ViewIds.syncRangeEnabled);
		this.daysBackEdit = (EditText) findViewById(ViewIds.syncRangeDaysBack);
		this.daysFutureEdit = (EditText) findViewById(ViewIds.syncRangeDaysFuture);

		this.enabledBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				updateFields();
			}
		});
		updateFields();
	}

	private void updateFields()
	{
		this.daysBackEdit.setEnabled(this.enabledBox.isChecked());
		this.daysFutureEdit.setEnabled(this.enabledBox.isChecked());
	}

	/**
	 * Null unchecks the box and leaves the day fields as they are.
	 */
	public void setSyncRange(final SyncRange syncRange)
	{
		this.enabledBox.setChecked(syncRange != null);
		if (syncRange != null)
		{
			this.daysBackEdit.setText(Integer.toString(syncRange.getDaysBack()));
			this.daysFutureEdit.setText(Integer.toString(syncRange.getDaysFuture()));
		}
		updateFields();
	}

	/**
	 * Null when unchecked. Call isRangeValid first: an unparsable field throws here.
	 */
	public SyncRange getSyncRange()
	{
		if (!this.enabledBox.isChecked())
		{
			return null;
		}
		return new SyncRange(Integer.parseInt(this.daysBackEdit.getText().toString().trim()),
				Integer.parseInt(this.daysFutureEdit.getText().toString().trim()));
	}

	/**
	 * Unchecked is always valid; checked needs a whole number of zero or more days in both
	 * fields. Invalid fields show an error.
	 */
	public boolean isRangeValid()
	{
		if (!this.enabledBox.isChecked())
		{
			return true;
		}
		final boolean backValid = isDayCount(this.daysBackEdit);
		final boolean futureValid = isDayCount(this.daysFutureEdit);
		return backValid && futureValid;
	}

	private boolean isDayCount(final EditText field)
	{
		try
		{
			if (Integer.parseInt(field.getText().toString().trim()) >= 0)
			{
				field.setError(null);
				return true;
			}
		}
		catch (final NumberFormatException e)
		{
			// not a number, shown as error below
		}
		field.setError(getResources().getString(ResourceIds.syncRangeError));
		field.requestFocus();
		return false;
	}
}
