/*
 * Provides the screen for creating or editing a scheduled export, built around a credential
 * adapter and an export configuration. `onViewCreated` takes these from the arguments, then from
 * an existing schedule, then from saved state, with each later source replacing the earlier one,
 * and `updateViews` fills the interval, network and name widgets from them. Tapping the source
 * view opens `app.fragments.ExportFragment` with request code 917, and its result replaces the
 * adapter and configuration. The interval button validates the interval and then saves through
 * `SaveTask`, which writes to the `Database`, asks `JobService` to retrigger, stores the default
 * interval and navigates back.
 */
package app.schedule;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.fragments.BaseCalendarFragment;
import app.fragments.CalendarBaseFragment;
import app.resources.ResourceIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.support.ViewClickGuard;
import app.calendar.task.DialogTask;
import tk.beldavio.ical.exceptions.EncryptionMasterPasswordException;
import tk.beldavio.ical.inputAdapters.BasicInputAdapter;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor._export.ExportConfiguration;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.views.DataSourceView;
import tk.beldavio.ical.views.IntervalWidget;
import tk.beldavio.ical.views.NameView;
import tk.beldavio.ical.views.network.NetworkTypeWidget;

public class ExportFragment
  extends BaseCalendarFragment
  implements View.OnClickListener, CalendarBaseFragment
{
  private CredentialInputAdapter credentialAdapter;
  private ExportConfiguration exportConfiguration;
  private View intervalButton;
  private IntervalWidget intervalWidget;
  private NameView nameView;
  private NetworkTypeWidget networkWidget;
  private Preferences preferences;
  private Schedule schedule;
  private DataSourceView sourceView;
  
  /**
   * Builds create-mode arguments: the adapter under "adapter", the configuration through
   * `saveToBundle` and the calendar arguments, all read back in `onViewCreated`. No "schedule" key
   * is set, so `save` will build a new `Schedule`.
   */
  public static Bundle exportArguments(AndroidCalendar calendar, BasicInputAdapter adapter, ExportConfiguration configuration)
  {
    Bundle args = new Bundle();
    args.putSerializable("adapter", adapter);
    configuration.saveToBundle(args);
    args.putAll(BaseCalendarFragment.createArgs(calendar, true));
    return args;
  }
  
  /**
   * Builds edit-mode arguments; the "schedule" entry makes `onViewCreated` take the adapter and
   * configuration from that schedule instead of from the arguments.
   */
  public static Bundle editArguments(AndroidCalendar calendar, Schedule schedule)
  {
    Bundle args = new Bundle();
    args.putAll(BaseCalendarFragment.createArgs(calendar, true));
    args.putSerializable("schedule", schedule);
    return args;
  }
  
  /**
   * The interval widget is hidden only for EMAIL adapters, and the network widget only when the
   * adapter type is known and not remote, so a null adapter shows both. The same 600000L is passed
   * to `applyInterval` in both branches.
   */
  private void updateViews()
  {
    // Email sources hide the interval widget.
    if ((this.credentialAdapter != null) && (this.credentialAdapter.getType() == CredentialInputAdapter.TYPE.EMAIL)) {
      this.intervalWidget.setVisibility(View.GONE);
    } else {
      this.intervalWidget.setVisibility(View.VISIBLE);
    }
    this.sourceView.setCredentialInputAdapter(this.credentialAdapter);
    // Holds the visibility chosen for the network widget.
    int i;
    if ((this.credentialAdapter != null) && (this.credentialAdapter.getType() != null) && (!this.credentialAdapter.getType().isRemote())) {
      i = View.GONE;
    } else {
      i = View.VISIBLE;
    }
    this.networkWidget.setVisibility(i);
    // An edited schedule supplies the interval, network and name; the early return skips the
    // defaults below, and in the new-schedule path the name view is left untouched.
    if (this.schedule != null)
    {
      this.intervalWidget.applyInterval(this.schedule.getInterval(), 600000L);
      this.networkWidget.configure(this.schedule.getNetworkType(), this.schedule.getNetworkPinning(), this);
      this.nameView.setName(this.schedule.getName());
      return;
    }
    this.networkWidget.configure(NetworkTypeWidget.NETWORK_TYPE.ALL, null, this);
    this.intervalWidget.applyInterval(this.preferences.getDefaultPlanInterval(), 600000L);
  }
  
  /**
   * Copies the current adapter, configuration and widget values into the schedule, marks it as
   * EXPORT and ties it to the top calendar's id before `SaveTask` stores it. The widgets must
   * already be bound by `onViewCreated`.
   */
  private void storeSchedule(Schedule schedule)
  {
    schedule.setAdapter(this.credentialAdapter);
    schedule.setExportConfiguration(this.exportConfiguration);
    schedule.setType(Schedule.TYPE.EXPORT);
    schedule.setCalendarId(getTopCalendar().getId());
    schedule.setInterval(this.intervalWidget.getInterval());
    schedule.setNetworkType(this.networkWidget.getNetworkType());
    schedule.setNetworkPinning(this.networkWidget.getPinnedNetworks());
    schedule.setName(this.nameView.getName());
    new SaveTask().executeWith(schedule);
  }
  
  /**
   * Editing reuses the loaded schedule object; otherwise a new one gets its notification and
   * overview flags from the export preferences, with `false` as the third constructor argument.
   */
  private void save()
  {
    if (this.schedule != null)
    {
      storeSchedule(this.schedule);
      return;
    }
    storeSchedule(new Schedule(this.preferences.useNotificationsExport(), this.preferences.useErrorNotificationsExport(), false, this.preferences.isStoreOverviewPlannedExport()));
  }
  
  /**
   * Runs only from `SaveTask` after a successful save, so the next new schedule starts with the
   * interval just saved.
   */
  private void storeDefaultInterval()
  {
    this.preferences.setDefaultPlanInterval(this.intervalWidget.getInterval());
  }
  
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(ResourceIds.fragment_export, container, false);
  }
  
  protected String getSubtitle()
  {
    return null;
  }
  
  protected String getTitle()
  {
    return getString(StringIds.title_export);
  }
  
  /**
   * The network widget gets the first chance to consume the result. A RESULT_OK for 917 replaces
   * the source; any other result for 917 has no break and falls through to `default`, reaching
   * `super`.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (this.networkWidget.handleActivityResult(requestCode, resultCode, data)) {
      return;
    }

    switch (requestCode)
    {
      case 917:
        if (resultCode == Activity.RESULT_OK)
        {
          // Assumes an OK result always carries extras holding an "adapter".
          this.credentialAdapter = ((CredentialInputAdapter)data.getExtras().getSerializable("adapter"));
          this.exportConfiguration = ExportConfiguration.fromIntentDefault(data);
          updateViews();
          return;
        }
      default:
        super.onActivityResult(requestCode,resultCode,data);
        break;
    }
  }
  
  /**
   * A click on the interval button only starts validation; `save` runs when `validate` invokes the
   * listener.
   */
  public void onClick(View view)
  {
    ViewClickGuard.debounceClick(view);
    if (view == this.intervalButton) {
      this.intervalWidget.validate(new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          ExportFragment.this.save();
        }
      });
    }
    // Acts as an if: every view other than the source view, including the interval button, returns
    // here.
    while (view != this.sourceView) {
      return;
    }
    // Passes the current adapter and configuration, so the opened fragment starts from the current
    // choice and answers with request code 917.
    Bundle args = app.fragments.ExportFragment.createArgs(false, getTopCalendar(), true, this.credentialAdapter, this.exportConfiguration);
    getMainActivity().startFragmentNow(app.fragments.ExportFragment.class, args, 917, true);
  }
  
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // The network widget handles its own permission requests; only results it does not claim reach
    // `super`.
    if (!this.networkWidget.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }
  
  public void onSaveInstanceState(Bundle outState)
  {
    // Saved state wins over both the arguments and the schedule in `onViewCreated`, so a source
    // picked through request code 917 survives recreation.
    outState.putSerializable("adapter", this.credentialAdapter);
    this.exportConfiguration.saveToBundle(outState);
    super.onSaveInstanceState(outState);
  }
  
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    // Preferences must be loaded before `updateViews`, because the new-schedule path reads the
    // default interval from them.
    this.preferences = PreferencesGen.getInstance(getActivity());
    this.credentialAdapter = ((CredentialInputAdapter)getArguments().getSerializable("adapter"));
    this.exportConfiguration = ExportConfiguration.fromBundleDefault(getArguments());
    this.schedule = ((Schedule)getArguments().getSerializable("schedule"));
    if (this.schedule != null)
    {
      this.credentialAdapter = this.schedule.getAdapter();
      this.exportConfiguration = this.schedule.getExportConfiguration();
    }
    if (savedInstanceState != null)
    {
      this.credentialAdapter = ((CredentialInputAdapter)savedInstanceState.getSerializable("adapter"));
      this.exportConfiguration = ExportConfiguration.fromBundle(savedInstanceState, true);
    }
    this.sourceView = ((DataSourceView)view.findViewById(ViewIds.data_source));
    this.sourceView.setOnClickListener(this);
    this.intervalWidget = ((IntervalWidget)view.findViewById(ViewIds.interval));
    this.intervalButton = view.findViewById(ViewIds.interval_button);
    this.networkWidget = ((NetworkTypeWidget)view.findViewById(ViewIds.network_type));
    this.nameView = ((NameView)view.findViewById(ViewIds.name));
    this.intervalButton.setOnClickListener(this);
    // Runs last, after every widget field has been bound.
    updateViews();
  }
  
  /**
   * Saves a schedule through `DialogTask`. `runInBackground` casts its argument and calls
   * `saveInBackground`, and `onSuccess` casts the result and calls `deliverSaved`.
   */
  private class SaveTask
    extends DialogTask
  {
    private SaveTask()
    {
      super(ExportFragment.this, ExportFragment.this.getContentView());
    }
    
    protected Schedule saveInBackground(Schedule schedule)
      throws EncryptionMasterPasswordException
    {
      // The schedule returned by `saveSchedule`, not the one passed in, is what `deliverSaved`
      // receives.
      return Database.getInstance(getContext()).saveSchedule(schedule);
    }
    
    protected void deliverSaved(Schedule schedule)
    {
      super.onSuccess(schedule);
      // The job request is built from the saved schedule and carries its next sync time.
      JobService.requestRetrigger("FinExpSched", getContext(), JobService.createWhoFromSchedule(schedule).setNextSync(schedule.getNextSync()));
      ExportFragment.this.storeDefaultInterval();
      // Leaves this screen and returns to `ExportOptionsFragment` once the save has succeeded.
      ExportFragment.this.navigateBackTo(ExportOptionsFragment.class);
    }
    
    protected Object runInBackground(Object schedule)
      throws EncryptionMasterPasswordException
    {
      return saveInBackground((Schedule)schedule);
    }
    
    protected void onSuccess(Object result)
    {
      deliverSaved((Schedule)result);
    }
  }
}
