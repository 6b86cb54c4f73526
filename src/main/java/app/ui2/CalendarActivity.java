/*
 * Keeps a CalendarView in step with the fragment shown in content_frame: the view is shown with a
 * calendar only for a CalendarBaseFragment and a non-null calendar, and hidden otherwise. Requests
 * that arrive before setContentView has found the view are parked as one pending update and
 * replayed right after it. The calendar getters and setters delegate to the BaseCalendarFragment
 * in content_frame and return null or do nothing when there is none.
 */
package app.ui2;

import android.view.View;

import androidx.fragment.app.Fragment;

import app.fragments.BaseCalendarFragment;
import app.fragments.CalendarBaseFragment;
import app.resources.ViewIds;

import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.views.CalendarView;

public abstract class CalendarActivity extends BaseActivity implements CalendarView.OnCalendarChangedListener
{
    /**
     * Null until setContentView runs; the layout must contain calendarViewId, since the listener
     * is attached to it at once.
     */
    private CalendarView calendarView;

    /**
     * Holds only the latest early request; a second call before setContentView replaces the first.
     */
    private Runnable pendingUpdate;

    public CalendarActivity()
    {
        super();
    }

    private void updateCalendarView(final AndroidCalendar calendar,
                                    final Fragment fragment)
    {
        // A null calendar hides the view even when a calendar fragment is shown.
        if (fragment instanceof CalendarBaseFragment && calendar != null)
        {
            calendarView.setVisibility(View.VISIBLE);
            calendarView.setCalendar(calendar);
        }
        else
        {
            calendarView.setVisibility(View.GONE);
        }

    }

    /**
     * Returns null when no BaseCalendarFragment is shown; the setters below drop the value in that
     * case.
     */
    public final AndroidCalendar getCalendar2()
    {
        BaseCalendarFragment calendarFragment = getCalendarFragment();
        if (calendarFragment != null)
        {
            return calendarFragment.getBaseCalendar();
        }

        return null;
    }

    public final AndroidCalendar getDefaultCalendar()
    {
        BaseCalendarFragment calendarFragment = getCalendarFragment();
        if (calendarFragment != null)
        {
            return calendarFragment.getTopCalendar();
        }

        return null;
    }

    public final void setCalendar2(AndroidCalendar androidCalendar)
    {
        BaseCalendarFragment calendarFragment = getCalendarFragment();
        if (calendarFragment != null)
        {
            calendarFragment.setBaseCalendar(androidCalendar);
        }
    }

    public final void setDefaultCalendar(AndroidCalendar androidCalendar)
    {
        BaseCalendarFragment calendarFragment = getCalendarFragment();
        if (calendarFragment != null)
        {
            calendarFragment.setTopCalendar(androidCalendar);
        }
    }

    public void updateCalendarWhenReady(final AndroidCalendar calendar,
                                        final Fragment fragment)
    {
        if (calendarView == null)
        {
            // The view is not inflated yet; apply once setContentView has run
            pendingUpdate = new Runnable()
            {
                @Override
                public void run()
                {
                    updateCalendarView(calendar, fragment);
                }
            };
        }
        else
        {
            updateCalendarView(calendar, fragment);
        }

    }

    @Override
    public void setContentView(int layoutResId)
    {
        super.setContentView(layoutResId);

        calendarView = (CalendarView) findViewById(ViewIds.calendarViewId);
        calendarView.setOnCalendarChangedListener(this);

        // Runs once and is cleared, so a later setContentView does not replay an old request.
        if (pendingUpdate != null)
        {
            pendingUpdate.run();
            pendingUpdate = null;
        }
    }

    /**
     * Returns null when content_frame holds no fragment or one that is not a BaseCalendarFragment.
     */
    public final BaseCalendarFragment getCalendarFragment()
    {
        Fragment fragment = getSupportFragmentManager().findFragmentById(ViewIds.content_frame);
        return fragment instanceof BaseCalendarFragment ? (BaseCalendarFragment) fragment : null;
    }

    public CalendarView getCalendarView()
    {
        return calendarView;
    }
}
