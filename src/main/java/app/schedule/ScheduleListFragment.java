/*
 * Displays the schedules of one `Schedule.TYPE` in a list and reloads them on each resume, on
 * `refresh` and on some schedule signals. `LoadSchedulesTask` waits for the controller's calendar
 * list, queries the database, attaches calendars and last jobs, and then fills the shared
 * `ScheduleAdapter`. `ScheduleChangeReceiver`, registered in `onViewCreated` and unregistered in
 * `onDestroyView`, marks running schedules as selected and reloads when a signal is not running.
 * Subclasses supply the primary and secondary button actions.
 */
package app.schedule;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import app.ui.adapters.ScheduleAdapter;
import calendar.manager.CalendarManager;
import app.fragments.BaseCalendarFragment;
import app.ui.loading.LoadingErrorView;
import app.resources.ResourceIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.signal.MatcherFactory;
import app.signal.SignalBroadcaster;
import app.signal.SignalMatcher;
import app.support.ViewClickGuard;
import app.calendar.task.DialogTask;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Schedule;

public abstract class ScheduleListFragment
  extends BaseCalendarFragment
  implements View.OnClickListener, AdapterView.OnItemClickListener
{
  /**
   * A single adapter serves every reload; `setItems` replaces its contents.
   */
  private ScheduleAdapter adapter = new ScheduleAdapter();
  private BroadcastReceiver changeReceiver = new ScheduleChangeReceiver();
  private Database database;
  private View primaryButton;
  private View secondaryButton;
  /**
   * Written by the controller callback inside `LoadSchedulesTask` before the schedules are matched
   * against it.
   */
  private List calendars;
  private Schedule.TYPE type;
  private ListView listView;
  
  /**
   * The type chooses which schedules are loaded and the empty-list text.
   */
  public ScheduleListFragment(Schedule.TYPE type)
  {
    this.type = type;
  }
  
  /**
   * Each schedule gets its last job with one database query per schedule id.
   */
  private void attachCalendars(List schedules, List calendars)
  {
    Schedule.attachCalendars(schedules, calendars);
    for (Schedule schedule : (List<Schedule>)schedules)
    {
      schedule.setLastJob(this.database.getLastJob(schedule.getId()));
    }
  }
  
  /**
   * Each call starts a new task, so a resume and a signal can run loads that overlap; nothing
   * loads while unlicensed.
   */
  private void startLoading()
  {
    if (isUnlicensed()) {
      return;
    }
    new LoadSchedulesTask(getActivity(), getContentView()).execute();
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(ResourceIds.fragment_base_plain_list, container, false);
  }
  
  public void onClick(View view)
  {
    ViewClickGuard.debounceClick(view);
    if (view == this.primaryButton)
    {
      onPrimaryAction();
      return;
    }
    if (view == this.secondaryButton)
    {
      onSecondaryAction();
      return;
    }
  }
  
  public void onDestroyView()
  {
    getContext().unregisterReceiver(this.changeReceiver);
    super.onDestroyView();
  }
  
  /**
   * Opens the detail screen with the schedule plus both the base calendar and the schedule's own
   * calendar, using request code 0.
   */
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    Schedule schedule = (Schedule)this.adapter.getItem(position);
    Bundle args = ScheduleDetailFragment.argsWithSchedule(schedule.getCalendar(), schedule);
    BaseCalendarFragment.putCalendars(args, getBaseCalendar(), schedule.getCalendar());
    getMainActivity().startFragmentNow(ScheduleDetailFragment.class, args, 0, true);
  }
  
  public void onResume()
  {
    super.onResume();
    startLoading();
  }
  
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    this.database = Database.getInstance(getActivity());
    this.listView = ((ListView)view.findViewById(ViewIds.list));
    // The footer is added as non-selectable, so item clicks come only from schedule rows.
    this.listView.addFooterView(LayoutInflater.from(getContext()).inflate(ResourceIds.list_footer, this.listView, false), null, false);
    TextView emptyView = (TextView)view.findViewById(ViewIds.empty);
    // This text is replaced below by the type-specific string.
    emptyView.setText(StringIds.no_entries);
    this.listView.setEmptyView(emptyView);
    this.primaryButton = view.findViewById(ViewIds.button_primary);
    this.secondaryButton = view.findViewById(ViewIds.button_secondary);
    emptyView.setText(this.type.getEmptyListStringRes());
    this.primaryButton.setOnClickListener(this);
    this.secondaryButton.setOnClickListener(this);
    this.listView.setOnItemClickListener(this);
    // This registration is balanced by the unregister in `onDestroyView`; changing either side
    // alone leaks the receiver or unregisters one that was never registered.
    getContext().registerReceiver(this.changeReceiver, SignalBroadcaster.buildBroadcastFilter());
  }
  
  protected abstract void onPrimaryAction();
  
  protected abstract void onSecondaryAction();
  
  protected String getSubtitle()
  {
    return getString(StringIds.subtitle_schedules);
  }
  
  public void refresh()
  {
    startLoading();
  }
  
  protected boolean requiresLicense()
  {
    return true;
  }
  
  private class LoadSchedulesTask
    extends DialogTask
  {
    private LoadSchedulesTask(Activity activity, LoadingErrorView loadingView)
    {
      super(activity, loadingView);
    }
    
    /**
     * The latch holds this background load until `onCalendarsLoaded` runs, so `calendars` is set
     * before the database query uses it. `await` has no timeout.
     */
    protected List doInBackground(Void unused)
      throws InterruptedException
    {
      // Wait until the controller has delivered the calendar list.
      final CountDownLatch latch = new CountDownLatch(1);
      ScheduleListFragment.this.getController().requestCalendars(new CalendarManager.CalendarListener()
      {
        public void onCalendarsLoaded(List loaded)
        {
          ScheduleListFragment.this.calendars = loaded;
          latch.countDown();
        }
      });
      latch.await();
      List<Schedule> loadedSchedules = ScheduleListFragment.this.database.getSchedules(ScheduleListFragment.this.type, true);
      ScheduleListFragment.this.attachCalendars(loadedSchedules, ScheduleListFragment.this.calendars);
      return loadedSchedules;
    }
    
    /**
     * Items are set before the adapter is attached to the list.
     */
    protected void deliverLoaded(List schedules)
    {
      super.onSuccess(schedules);
      ScheduleListFragment.this.adapter.setItems(schedules);
      ScheduleListFragment.this.listView.setAdapter(ScheduleListFragment.this.adapter);
    }
    
    protected Object runInBackground(Object param)
      throws InterruptedException
    {
      return doInBackground((Void)param);
    }
    
    protected void onSuccess(Object param)
    {
      deliverLoaded((List)param);
    }
  }
  
  /**
   * Reacts to signals carrying a long id: a running signal selects that schedule's row, and any
   * other signal unselects it and reloads the list.
   */
  private class ScheduleChangeReceiver
    extends BroadcastReceiver
  {
    private SignalMatcher intentHelper = MatcherFactory.matchAnyLongId();
    
    private ScheduleChangeReceiver() {}
    
    public void onReceive(Context context, Intent intent)
    {
      // `getSignalFromAction` and `getSignalValue` are read only after `matchIntent` has accepted
      // the same intent.
      if (!this.intentHelper.matchIntent(intent)) {
        return;
      }
      if (this.intentHelper.getSignalFromAction(intent).isRunning())
      {
        ScheduleListFragment.this.adapter.select((Long)this.intentHelper.getSignalValue());
        return;
      }
      ScheduleListFragment.this.adapter.unselect((Long)this.intentHelper.getSignalValue());
      ScheduleListFragment.this.startLoading();
    }
  }
}
