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
  private ScheduleAdapter adapter = new ScheduleAdapter();
  private BroadcastReceiver changeReceiver = new ScheduleChangeReceiver();
  private Database database;
  private View primaryButton;
  private View secondaryButton;
  private List schedules;
  private Schedule.TYPE type;
  private ListView listView;
  
  public ScheduleListFragment(Schedule.TYPE paramTYPE)
  {
    this.type = paramTYPE;
  }
  
  private void attachCalendars(List paramList, List paramList1)
  {
    Schedule.attachCalendars(paramList, paramList1);
    // The last job is looked up per schedule id after calendars are attached, which means one
    // database query per schedule.
    for (Schedule localSchedule : (List<Schedule>)paramList)
    {
      localSchedule.setLastJob(this.database.getLastJob(localSchedule.getId()));
    }
  }
  
  private void startLoading()
  {
    // Unlicensed users get no load at all, and the list keeps its previous contents.
    if (isUnlicensed()) {
      return;
    }
    new LoadSchedulesTask(getActivity(), getContentView()).execute();
  }

  public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    return paramLayoutInflater.inflate(ResourceIds.fragment_base_plain_list, paramViewGroup, false);
  }
  
  public void onClick(View paramView)
  {
    // Debounces before dispatching, so rapid repeated taps do not start the action twice.
    ViewClickGuard.debounceClick(paramView);
    if (paramView == this.primaryButton)
    {
      onPrimaryAction();
      return;
    }
    if (paramView == this.secondaryButton)
    {
      onSecondaryAction();
      return;
    }
  }
  
  public void onDestroyView()
  {
    // This pairs with the registration in onViewCreated. Without it, a receiver stays registered
    // each time the view is recreated.
    getContext().unregisterReceiver(this.changeReceiver);
    super.onDestroyView();
  }
  
  public void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong)
  {
    // Only a non-selectable footer is added, so list positions map directly to adapter items.
    Schedule localSchedule = (Schedule)this.adapter.getItem(paramInt);
    Bundle localBundle = ScheduleDetailFragment.argsWithSchedule(localSchedule.getCalendar(), localSchedule);
    BaseCalendarFragment.putCalendars(localBundle, getBaseCalendar(), localSchedule.getCalendar());
    getMainActivity().startFragmentNow(ScheduleDetailFragment.class, localBundle, 0, true);
  }
  
  public void onResume()
  {
    super.onResume();
    startLoading();
  }
  
  public void onViewCreated(View paramView, Bundle paramBundle)
  {
    super.onViewCreated(paramView, paramBundle);
    this.database = Database.getInstance(getActivity());
    this.listView = ((ListView)paramView.findViewById(ViewIds.list));
    // The footer is added once here, before any adapter is set in deliverLoaded.
    this.listView.addFooterView(LayoutInflater.from(getContext()).inflate(ResourceIds.list_footer, this.listView, false), null, false);
    TextView localTextView = (TextView)paramView.findViewById(ViewIds.empty);
    localTextView.setText(StringIds.no_entries);
    this.listView.setEmptyView(localTextView);
    this.primaryButton = paramView.findViewById(ViewIds.button_primary);
    this.secondaryButton = paramView.findViewById(ViewIds.button_secondary);
    // This replaces the generic empty text with the text for this schedule type.
    localTextView.setText(this.type.getEmptyListStringRes());
    this.primaryButton.setOnClickListener(this);
    this.secondaryButton.setOnClickListener(this);
    this.listView.setOnItemClickListener(this);
    // Registered for every view creation and released in onDestroyView.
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
    private LoadSchedulesTask(Activity paramActivity, LoadingErrorView paramLoadingErrorView)
    {
      super(paramActivity, paramLoadingErrorView);
    }
    
    protected List doInBackground(Void paramVoid)
      throws InterruptedException
    {
      // Wait until the controller has delivered the calendar list.
      final CountDownLatch localLatch = new CountDownLatch(1);
      ScheduleListFragment.this.getController().requestCalendars(new CalendarManager.CalendarListener()
      {
        public void onCalendarsLoaded(List paramAnonymousList)
        {
          ScheduleListFragment.this.schedules = paramAnonymousList;
          localLatch.countDown();
        }
      });
      localLatch.await();
      List<Schedule> localList = ScheduleListFragment.this.database.getSchedules(ScheduleListFragment.this.type, true);
      ScheduleListFragment.this.attachCalendars(localList, ScheduleListFragment.this.schedules);
      return localList;
    }
    
    protected void deliverLoaded(List paramList)
    {
      // The base success handling runs first, then the adapter is filled and reattached, which
      // resets the list on every load.
      super.onSuccess(paramList);
      ScheduleListFragment.this.adapter.setItems(paramList);
      ScheduleListFragment.this.listView.setAdapter(ScheduleListFragment.this.adapter);
    }
    
    /**
     * This bridges the untyped DialogTask hook to the typed method.
     */
    protected Object runInBackground(Object paramObject)
      throws InterruptedException
    {
      return doInBackground((Void)paramObject);
    }
    
    protected void onSuccess(Object paramObject)
    {
      deliverLoaded((List)paramObject);
    }
  }
  
  private class ScheduleChangeReceiver
    extends BroadcastReceiver
  {
    private SignalMatcher intentHelper = MatcherFactory.matchTypeP();
    
    private ScheduleChangeReceiver() {}
    
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      if (!this.intentHelper.matchIntent(paramIntent)) {
        return;
      }
      // An add signal only selects the item. Any other matched signal unselects it and reloads the
      // whole list.
      if (this.intentHelper.getSignalFromAction(paramIntent).isRunning())
      {
        ScheduleListFragment.this.adapter.select((Long)this.intentHelper.getSignalValue());
        return;
      }
      ScheduleListFragment.this.adapter.unselect((Long)this.intentHelper.getSignalValue());
      ScheduleListFragment.this.startLoading();
    }
  }
}
