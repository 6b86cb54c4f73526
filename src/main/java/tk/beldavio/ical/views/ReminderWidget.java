/*
 * A vertical list of reminder editor rows where the last row's button adds a row and every other
 * row's button removes itself. setReminders rebuilds the rows from a list, or from one blank row;
 * setCalendar pushes a calendar to every row; validateReminders checks each row against the stored
 * event start; getReminders collects one reminder per row. The calendar is also applied to rows
 * added later.
 */
package tk.beldavio.ical.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.ui.reminder.ReminderEditView;
import app.resources.DrawableIds;

import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.Reminder;

public class ReminderWidget extends LinearLayout implements View.OnClickListener
{
	private static final Logger	logger	= LoggerFactory.getLogger(ReminderWidget.class.getName());

	/**
	 * Kept in the same order as the child views, so the last entry is the add row.
	 */
	private List<ReminderEditView>	reminderRows;
	private long								eventStart;
	private AndroidCalendar	calendar;

	public ReminderWidget(final Context context, final AttributeSet attributes)
	{
		super(context, attributes);
		this.reminderRows = new ArrayList<ReminderEditView>();
		this.eventStart = 0;
		setOrientation(LinearLayout.VERTICAL);
	}

	/**
	 * A null reminder creates a blank row. The stored calendar is applied so new rows match
	 * existing ones.
	 */
	private void addRow(final Reminder reminder)
	{
		final ReminderEditView reminderView = new ReminderEditView(getContext(), reminder);
		if (this.calendar != null)
		{
			reminderView.updateForCalendar(this.calendar);
		}

		this.reminderRows.add(reminderView);
		addView(reminderView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT));
		reminderView.setOnClickListener(this);

		if (this.reminderRows.size() > 1)
		{
			// The row that was last turns into a remove row.
			final ReminderEditView other = this.reminderRows.get(this.reminderRows.size() - 2);
			other.getButton().setImageResource(DrawableIds.removeIcon);
		}
	}

	/**
	 * Reached only for a row that is not last, so at least one row remains for the add icon below.
	 */
	private void removeRow(final ReminderEditView view)
	{
		this.reminderRows.remove(view);
		view.setOnClickListener(null);
		removeView(view);

		// The new last row becomes the add row again.
		final ReminderEditView last = this.reminderRows.get(this.reminderRows.size() - 1);
		last.getButton().setImageResource(DrawableIds.addIcon);
	}

	/**
	 * Elements of the raw list are cast to Reminder. The outer loop runs once: every reminder is
	 * added and the method returns.
	 */
	public void setReminders(final List reminders, final long eventStart, final AndroidCalendar calendar)
	{
		removeAllViews();
		this.reminderRows.clear();
		this.eventStart = eventStart;
		this.calendar = calendar;

		if (reminders != null && !reminders.isEmpty())
		{
			Iterator iterator = reminders.iterator();
			while (true)
			{
				while (iterator.hasNext())
				{
					final Reminder reminder = (Reminder) iterator.next();
					addRow(reminder);
				}
				return;
			}
		}
		else
		{

			// Null or empty input still yields one blank row, so an add button is always present.
			addRow(null);
		}

	}

	public boolean validateReminders()
	{
		final List<ReminderEditView> errorReminders = new ArrayList<ReminderEditView>();

		for (final ReminderEditView reminderView : this.reminderRows)
		{
			// Rows whose time fails the check against eventStart are collected.
			if (!reminderView.isTimeAtLeast(this.eventStart))
			{
				errorReminders.add(reminderView);
			}
		}

		if (errorReminders.isEmpty())
		{
			return true;
		}

		for (int i = 0; i < errorReminders.size() - 1; i++)
		{
			final ReminderEditView view = errorReminders.get(i);
			// Every failing row except the last is flagged with false; only the last one is
			// flagged with true.
			view.showTimeError(false);
		}

		errorReminders.get(errorReminders.size() - 1).showTimeError(true);
		return false;
	}

	public void setCalendar(final AndroidCalendar calendar)
	{
		this.calendar = calendar;
		for (final ReminderEditView reminderView : this.reminderRows)
		{
			reminderView.updateForCalendar(calendar);
		}
	}

	public ArrayList<Reminder> getReminders()
	{
		final ArrayList<Reminder> reminders = new ArrayList<Reminder>();
		for (final ReminderEditView reminderView : this.reminderRows)
		{
			// One entry per row, in display order.
			reminders.add(reminderView.getReminder());
		}

		return reminders;
	}

	@Override
	public void onClick(final View view)
	{
		final int index = this.reminderRows.indexOf(view);
		// The last row adds a new row; any other row removes itself.
		if (index == this.reminderRows.size() - 1)
		{
			addRow(null);
		}
		else
		{
			removeRow((ReminderEditView) view);
		}
	}
}
