/*
 * Extends the loading/error panel so that showing the loading state locks the main activity's
 * calendar view, and resetting or detaching unlocks it. This happens only when the panel's context
 * is MainActivity; otherwise no calendar view is found and both steps do nothing. Unlocking is
 * skipped while MainActivity's current fragment is the choose-calendar or create-calendar
 * fragment.
 */
package tk.beldavio.ical.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import app.calendar.ui.ChooseCalendarFragment;
import app.calendar.ui.CreateCalendarFragment;
import app.fragments.BaseCalendarFragment;
import app.ui.loading.LoadingErrorView;

import tk.beldavio.ical.MainActivity;

public class LoadingPanel2 extends LoadingErrorView
{
	public LoadingPanel2(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	private CalendarView getMainCalendarView()
	{
		final Context context = getContext();
		if (context instanceof MainActivity)
		{
			return ((MainActivity) context).getCalendarView();
		}

		return null;
	}

	/**
	 * Also returns true outside MainActivity, but getMainCalendarView then returns null and
	 * nothing is re-enabled.
	 */
	private boolean shouldRefreshCalendar()
	{
		final Context c = getContext();
		if (c instanceof MainActivity)
		{
			final BaseCalendarFragment fragment = ((MainActivity) c).getCalendarFragment();
			if((fragment instanceof ChooseCalendarFragment) || (fragment instanceof CreateCalendarFragment)) {
				return false;
			}
		}

		return true;
	}

	@Override
	public synchronized void showLoadingWithText(CharSequence header, CharSequence text, View.OnClickListener listener)
	{
		super.showLoadingWithText(header, text, listener);

		final CalendarView calendarView = getMainCalendarView();
		// Only a clickable calendar is disabled, so an already locked one is left alone.
		if (calendarView != null && calendarView.isClickable())
		{
			calendarView.disableInteraction();
		}
	}

	@Override
	public synchronized void reset()
	{
		super.reset();
		if (shouldRefreshCalendar())
		{
			final CalendarView calendarView = getMainCalendarView();
			if (calendarView != null)
			{
				calendarView.enableInteraction();
			}
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Detaching also unlocks, so removing the panel mid-load does not leave the calendar
		// locked.
		if (shouldRefreshCalendar())
		{
			final CalendarView calendarView = getMainCalendarView();
			if (calendarView != null)
			{
				calendarView.enableInteraction();
			}
		}
	}
}
