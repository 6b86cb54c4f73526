/*
 * Checks that a home-screen widget bound to a saved import schedule starts that schedule from its
 * start button. The test creates the widget through Robolectric's AppWidgetManager shadow and runs
 * ConfigureWidgetActivity with the widget id, as a launcher would. It clicks the Schedule entry in
 * the list, names the widget and saves it, then checks the activity result and the stored
 * WidgetInfo. It then clicks the widget's start view, waits for the run under the schedule id, and
 * expects the last Job to be FAILED.
 */
package tk.beldavio.ical.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tk.beldavio.ical.schedule.ScheduleFixture.*;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.views.NameView;
import tk.beldavio.ical.widget.ConfigureWidgetActivity;
import tk.beldavio.ical.widget.StartWidget;
import tk.beldavio.ical.widget.WidgetInfo;
import tk.beldavio.icalimportexport.generic.R;
import tk.beldavio.ical.host.Host;
import tk.beldavio.ical.host.SystemJobs;

/** The home-screen widget configured for a schedule starts it from its button. */
@RunWith(RobolectricTestRunner.class)
public class WidgetStartTest {

    /**
     * The Robolectric application, which AppWidgetManager, PreferencesGen and Database all use.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.setUp();
    }

    @Test
    public void widgetConfiguredForAScheduleStartsItFromItsButton() throws Exception {
        Schedule schedule = saveSchedule(Schedule.TYPE.IMPORT, addCalendar("Work"), null, true);
        AppWidgetManager widgets = AppWidgetManager.getInstance(context);
        // The shadow creates a widget for StartWidget with R.layout.widget and returns the id that
        // the configuration intent carries.
        int widgetId = shadowOf(widgets).createWidget(StartWidget.class, R.layout.widget);

        // The launcher opens the widget's configuration screen; the user picks the schedule.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // setup() takes the activity through create, start and resume, so its list is built before
        // the wait below.
        ActivityController<ConfigureWidgetActivity> controller =
                Robolectric.buildActivity(ConfigureWidgetActivity.class, configure).setup();
        ConfigureWidgetActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.widgetList);
        // Waits up to 10_000 until the list holds at least one row besides its footers.
        Host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getFooterViewsCount(), 10_000);
        // Only Schedule items are clicked; with the one saved schedule that is a single click.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Schedule) {
                list.performItemClick(null, i, 0);
            }
        }
        ((NameView) activity.findViewById(R.id.nameView)).setName("Team");
        activity.findViewById(R.id.widgetSave).performClick();
        // RESULT_OK is the result a launcher reads as a finished configuration.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The stored widget settings must point at the saved schedule's id.
        WidgetInfo info = WidgetInfo.loadByWidgetId(PreferencesGen.getInstance(context), widgetId);
        assertEquals(schedule.getId(), info.getScheduleId());

        // The widget host hands the new options to the provider, which draws the widget.
        Host.runFor(200);
        SystemJobs.runQueuedWork();
        Host.runFor(200);
        android.view.View start = shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.widgetStart);
        start.performClick();
        Host.runFor(200);

        // The run is identified by the schedule id as a string; it must finish within 30_000 and
        // leave a Job whose status is FAILED.
        assertTrue(SystemJobs.runUntilDone(Long.toString(schedule.getId()), 30_000));
        Job job = Database.getInstance(context).getLastJob(schedule.getId());
        assertNotNull(job);
        assertEquals(Job.STATUS.FAILED, job.getStatus());
    }
}
