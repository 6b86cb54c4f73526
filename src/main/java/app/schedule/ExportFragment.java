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
   * The adapter goes under "adapter", then the export configuration, then the calendar arguments.
   * onViewCreated reads these same keys.
   */
  public static Bundle exportArguments(AndroidCalendar paramAndroidCalendar, BasicInputAdapter paramBasicInputAdapter, ExportConfiguration paramExportConfiguration)
  {
    Bundle localBundle = new Bundle();
    localBundle.putSerializable("adapter", paramBasicInputAdapter);
    paramExportConfiguration.saveToBundle(localBundle);
    localBundle.putAll(BaseCalendarFragment.createArgs(paramAndroidCalendar, true));
    return localBundle;
  }
  
  public static Bundle editArguments(AndroidCalendar paramAndroidCalendar, Schedule paramSchedule)
  {
    Bundle localBundle = new Bundle();
    localBundle.putAll(BaseCalendarFragment.createArgs(paramAndroidCalendar, true));
    localBundle.putSerializable("schedule", paramSchedule);
    return localBundle;
  }
  
  private void updateViews()
  {
    // Email sources hide the interval widget, using GONE (8) and VISIBLE (0).
    if ((this.credentialAdapter != null) && (this.credentialAdapter.getType() == CredentialInputAdapter.TYPE.EMAIL)) {
      this.intervalWidget.setVisibility(View.GONE);
    } else {
      this.intervalWidget.setVisibility(View.VISIBLE);
    }
    this.sourceView.setCredentialInputAdapter(this.credentialAdapter);
    int i;
    // The network widget is hidden only when the adapter has a type that is not remote. A null
    // adapter or a null type shows it.
    if ((this.credentialAdapter != null) && (this.credentialAdapter.getType() != null) && (!this.credentialAdapter.getType().isRemote())) {
      i = View.GONE;
    } else {
      i = View.VISIBLE;
    }
    this.networkWidget.setVisibility(i);
    if (this.schedule != null)
    {
      this.intervalWidget.applyInterval(this.schedule.getInterval(), 600000L);
      this.networkWidget.configure(this.schedule.getNetworkType(), this.schedule.getNetworkPinning(), this);
      this.nameView.setName(this.schedule.getName());
      return;
    }
    // New schedules start with ALL networks, no pinning, and the saved default interval.
    this.networkWidget.configure(NetworkTypeWidget.NETWORK_TYPE.ALL, null, this);
    this.intervalWidget.applyInterval(this.preferences.getDefaultPlanInterval(), 600000L);
  }
  
  private void storeSchedule(Schedule paramSchedule)
  {
    // Every field is copied from the current UI state, and the type is always forced to EXPORT
    // before the asynchronous save.
    paramSchedule.setAdapter(this.credentialAdapter);
    paramSchedule.setExportConfiguration(this.exportConfiguration);
    paramSchedule.setType(Schedule.TYPE.EXPORT);
    paramSchedule.setCalendarId(getTopCalendar().getId());
    paramSchedule.setInterval(this.intervalWidget.getInterval());
    paramSchedule.setNetworkType(this.networkWidget.getNetworkType());
    paramSchedule.setNetworkPinning(this.networkWidget.getPinnedNetworks());
    paramSchedule.setName(this.nameView.getName());
    new SaveTask().executeWith(paramSchedule);
  }
  
  private void save()
  {
    if (this.schedule != null)
    {
      storeSchedule(this.schedule);
      return;
    }
    // A new schedule takes its notification and overview flags from the export preferences.
    storeSchedule(new Schedule(this.preferences.useNotificationsExport(), this.preferences.useErrorNotificationsExport(), false, this.preferences.isStoreOverviewPlannedExport()));
  }
  
  private void storeDefaultInterval()
  {
    this.preferences.setDefaultPlanInterval(this.intervalWidget.getInterval());
  }
  
  public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    return paramLayoutInflater.inflate(ResourceIds.fragment_export, paramViewGroup, false);
  }
  
  protected String getSubtitle()
  {
    return null;
  }
  
  protected String getTitle()
  {
    return getString(StringIds.title_export);
  }
  
  public void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    // The network widget gets first claim on the result and consumes the codes it handles.
    if (this.networkWidget.handleActivityResult(paramInt1, paramInt2, paramIntent)) {
      return;
    }

    switch (paramInt1)
    {
      // 917 matches the request code used in onClick when opening the source picker.
      case 917:
        // A non-OK result falls through to the default branch and goes to super. An OK result
        // assumes the intent has extras.
        if (paramInt2 == Activity.RESULT_OK)
        {
          this.credentialAdapter = ((CredentialInputAdapter)paramIntent.getExtras().getSerializable("adapter"));
          this.exportConfiguration = ExportConfiguration.fromIntentDefault(paramIntent);
          updateViews();
          return;
        }
      default:
        super.onActivityResult(paramInt1,paramInt2,paramIntent);
        break;
    }
  }
  
  public void onClick(View paramView)
  {
    ViewClickGuard.debounceClick(paramView);
    if (paramView == this.intervalButton) {
      // The schedule is saved only after the interval passes validation and the dialog confirms.
      this.intervalWidget.validate(new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
        {
          ExportFragment.this.save();
        }
      });
    }
    // Acts as an if: every view except the source view returns here, including the interval button
    // after it starts validation.
    while (paramView != this.sourceView) {
      return;
    }
    Bundle localBundle = app.fragments.ExportFragment.createArgs(false, getTopCalendar(), true, this.credentialAdapter, this.exportConfiguration);
    getMainActivity().startFragmentNow(app.fragments.ExportFragment.class, localBundle, 917, true);
  }
  
  public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt)
  {
    if (!this.networkWidget.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt)) {
      super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
    }
  }
  
  public void onSaveInstanceState(Bundle paramBundle)
  {
    // Saves the adapter and configuration so the restore branch in onViewCreated can take
    // precedence on recreation.
    paramBundle.putSerializable("adapter", this.credentialAdapter);
    this.exportConfiguration.saveToBundle(paramBundle);
    super.onSaveInstanceState(paramBundle);
  }
  
  public void onViewCreated(View paramView, Bundle paramBundle)
  {
    super.onViewCreated(paramView, paramBundle);
    this.preferences = PreferencesGen.getInstance(getActivity());
    this.credentialAdapter = ((CredentialInputAdapter)getArguments().getSerializable("adapter"));
    this.exportConfiguration = ExportConfiguration.fromBundleDefault(getArguments());
    // Precedence is fixed: arguments first, then an edited schedule overrides them, then saved
    // state overrides both.
    this.schedule = ((Schedule)getArguments().getSerializable("schedule"));
    if (this.schedule != null)
    {
      this.credentialAdapter = this.schedule.getAdapter();
      this.exportConfiguration = this.schedule.getExportConfiguration();
    }
    if (paramBundle != null)
    {
      this.credentialAdapter = ((CredentialInputAdapter)paramBundle.getSerializable("adapter"));
      this.exportConfiguration = ExportConfiguration.fromBundle(paramBundle, true);
    }
    this.sourceView = ((DataSourceView)paramView.findViewById(ViewIds.data_source));
    this.sourceView.setOnClickListener(this);
    this.intervalWidget = ((IntervalWidget)paramView.findViewById(ViewIds.interval));
    this.intervalButton = paramView.findViewById(ViewIds.interval_button);
    this.networkWidget = ((NetworkTypeWidget)paramView.findViewById(ViewIds.network_type));
    this.nameView = ((NameView)paramView.findViewById(ViewIds.name));
    this.intervalButton.setOnClickListener(this);
    updateViews();
  }
  
  private class SaveTask
    extends DialogTask
  {
    private SaveTask()
    {
      super(ExportFragment.this, ExportFragment.this.getContentView());
    }
    
    protected Schedule saveInBackground(Schedule paramSchedule)
      throws EncryptionMasterPasswordException
    {
      return Database.getInstance(getContext()).saveSchedule(paramSchedule);
    }
    
    protected void deliverSaved(Schedule paramSchedule)
    {
      super.onSuccess(paramSchedule);
      // The job is rescheduled with the saved schedule's next sync before leaving the screen.
      JobService.requestRetrigger("FinExpSched", getContext(), JobService.createWhoFromSchedule(paramSchedule).setNextSync(paramSchedule.getNextSync()));
      // The default interval is updated only after a successful save.
      ExportFragment.this.storeDefaultInterval();
      ExportFragment.this.navigateBackTo(ExportOptionsFragment.class);
    }
    
    protected Object runInBackground(Object paramObject)
      throws EncryptionMasterPasswordException
    {
      return saveInBackground((Schedule)paramObject);
    }
    
    protected void onSuccess(Object paramObject)
    {
      deliverSaved((Schedule)paramObject);
    }
  }
}
