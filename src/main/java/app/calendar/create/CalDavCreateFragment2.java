/*
 * Second step of creating or editing a CalDAV account: it shows the sync options for the calendars
 * chosen in the previous step and then stores the account and its settings. Calendar lists and
 * credentials arrive as fragment arguments. Settings come from saved state, an existing account,
 * or defaults. Pressing save validates the interval and sync range, then runs CalDavCreateTask.
 * The task creates or updates the account in collectCalendarChanges, stores settings and schedules
 * a sync job. It then shows a summary dialog whose dismissal navigates back to the schedule
 * screen.
 */
package app.calendar.create;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Lists;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import app.ui.loading.LoadingErrorView;
import app.resources.ResourceIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.calendar.task.DialogTask;
import app.support.DialogFactory;
import app.support.ViewClickGuard;
import app.fragments.BaseCalendarFragment;

import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.SyncAccountSettings;
import tk.beldavio.ical.model.WlanItem;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.model.caldav.ConnectionWrapper;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.services.jobservice.Who;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.ical.views.HelpCheckBox;
import tk.beldavio.ical.views.IntervalWidget;
import tk.beldavio.ical.views.NameView;
import tk.beldavio.ical.views.SyncRangeView;
import tk.beldavio.ical.views.network.NetworkTypeWidget;

public class CalDavCreateFragment2 extends BaseCalendarFragment implements View.OnClickListener {
   private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.CalDavCreateActivity");
   /**
    * Connection wrappers for every known calendar; onViewCreated merges in an existing account's
    * stored calendars, and collectCalendarChanges treats the connected ones as previously
    * selected.
    */
   private List calendars;
   /**
    * Connection wrappers the user checked in the previous step; these become the account's
    * calendar set.
    */
   private List checkedCalendars;
   private String username;
   private String password;
   private String calendarUri;
   /**
    * Null until an account matching the URI and username is found in onViewCreated or created by
    * collectCalendarChanges; storeSettings and the summary dialogs rely on it being set by then.
    */
   private Account account;
   private CalDavCreateFragment2.CalDavCreateTask task;
   private AccountHelper accountHelper;
   private HelpCheckBox forgetCTagBox;
   private HelpCheckBox allowEmailRemindersBox;
   private HelpCheckBox ignoreEmptyBodiesBox;
   private HelpCheckBox useLegacyOrganizersBox;
   private IntervalWidget intervalWidget;
   private NetworkTypeWidget networkTypeWidget;
   private SyncRangeView syncRangeView;
   private NameView nameView;

   /**
    * Appends each calendar's display name to names in iteration order, so the summary lists keep
    * the order of the source list.
    */
   private void addCalendarNames(List names, List calendarInfos) {
      Iterator iterator = calendarInfos.iterator();

      while(iterator.hasNext()) {
         CalendarInfo calendarInfo = (CalendarInfo)iterator.next();
         names.add(calendarInfo.getDisplayName());
      }

   }

   /**
    * Both lists are copied into ArrayLists so they can go into the Bundle as Serializable values;
    * the keys must match those read back in onViewCreated.
    */
   public static Bundle createArguments(String uri, List calendars, List checkedCalendars, String username, String password) {
      Bundle bundle = new Bundle();
      bundle.putSerializable("calendars", Lists.newArrayList(calendars));
      bundle.putSerializable("checkedCalendars", Lists.newArrayList(checkedCalendars));
      bundle.putString("username", username);
      bundle.putString("password", password);
      bundle.putString("calendaruri", uri);
      return bundle;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(StringIds.fragment_caldav_create, container, false);
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      this.accountHelper = new AccountHelper(this.getActivity());
      view.findViewById(ViewIds.caldav_create_save).setOnClickListener(this);
      this.calendars = (List)this.getArguments().getSerializable("calendars");
      this.checkedCalendars = (List)this.getArguments().getSerializable("checkedCalendars");
      this.username = this.getArguments().getString("username");
      this.password = this.getArguments().getString("password");
      this.calendarUri = this.getArguments().getString("calendaruri");
      this.task = new CalDavCreateTask(this.getActivity(), this.getContentView());
      this.forgetCTagBox = view.findViewById(ViewIds.caldav_create_forget_ctag);
      this.allowEmailRemindersBox = view.findViewById(ViewIds.caldav_create_allow_email_reminders);
      this.ignoreEmptyBodiesBox = view.findViewById(ViewIds.caldav_create_ignore_empty_bodies);
      this.useLegacyOrganizersBox = view.findViewById(ViewIds.caldav_create_legacy_organizers);
      this.intervalWidget = (IntervalWidget)view.findViewById(ViewIds.caldav_create_interval);
      this.networkTypeWidget = view.findViewById(ViewIds.caldav_create_network_type);
      this.syncRangeView = view.findViewById(ViewIds.caldav_create_sync_range);
      this.nameView = view.findViewById(ViewIds.caldav_create_name);
      LOG.trace("Calendars got with intent: {}", this.calendars);
      // The account lookup has to run before restoreSettings, which picks stored account settings
      // over defaults only when account is non-null.
      this.account = this.accountHelper.getAccount(this.calendarUri, this.username);
      if(this.account != null) {
         // For an existing account, its stored calendar infos are merged with the ones passed in,
         // so calendars already connected count in the deselection check later.
         this.calendars = ConnectionWrapper.mergeCalendarInfos(ConnectionWrapper.fromConnectionInfo(this.accountHelper.getCalendarInfos(this.account)), this.calendars, false);
      }

      // restoreSettings runs before the two provider tweaks, so a forced check state is not
      // overwritten by restored settings.
      this.restoreSettings(savedInstanceState);
      this.hideLegacyOptions();
      this.applyDingtalkDefaults();
   }

   private void applyDingtalkDefaults() {
      // For URIs containing this host string, forget-CTag is forced on and its checkbox hidden, so
      // the user cannot turn it off.
      if(!TextUtils.isEmpty(this.calendarUri) && this.calendarUri.contains("calendar.dingtalk")) {
         this.forgetCTagBox.setChecked(true);
         this.forgetCTagBox.setVisibility(View.GONE);
      }
   }

   private void hideLegacyOptions() {
      // The legacy-organizers option is hidden for URIs containing either host string; its
      // restored check state is kept and still saved by buildSettings.
      if(!TextUtils.isEmpty(this.calendarUri) && (this.calendarUri.contains("caldav.icloud.com") || this.calendarUri.contains("calendar.dingtalk"))) {
         this.useLegacyOrganizersBox.setVisibility(View.GONE);
      }
   }

   private void restoreSettings(Bundle savedInstanceState) {
      Object settings;
      // Precedence is saved instance state (JSON written by onSaveInstanceState), then the
      // existing account's stored settings, then defaults built from the remembered CalDAV
      // interval with every flag off and the ALL network type.
      if(savedInstanceState != null) {
         settings = (SyncAccountSettings)new Gson().fromJson(savedInstanceState.getString("syncSettings"), SyncAccountSettings.class);
      } else if(this.account != null) {
         settings = this.accountHelper.getSettings(this.account);
      } else {
         settings = new SyncAccountSettings(this.username, PreferencesGen.getInstance(this.getContext()).getDefaultCalDAVInterval(), false, false, NetworkTypeWidget.NETWORK_TYPE.ALL, new ArrayList<WlanItem>(), null, false, false, this.calendarUri, null);
      }

      this.forgetCTagBox.setChecked(((SyncAccountSettings)settings).getForgetCTag());
      this.allowEmailRemindersBox.setChecked(((SyncAccountSettings)settings).getAllowEmailReminders());
      this.ignoreEmptyBodiesBox.setChecked(((SyncAccountSettings)settings).getIgnoreEmptyBodies());
      this.useLegacyOrganizersBox.setChecked(((SyncAccountSettings)settings).getUseLegacyOrganizers());
      // The second argument is 15 × 60000 = 900000, fifteen minutes if read in milliseconds like
      // the logged interval.
      this.intervalWidget.applyInterval(((SyncAccountSettings)settings).getInterval(), 15L * 60000L);
      this.networkTypeWidget.configure(((SyncAccountSettings)settings).getNetworkType(), ((SyncAccountSettings)settings).getNetworkPinning(), this);
      this.nameView.setName(((SyncAccountSettings)settings).getName());
      this.syncRangeView.setSyncRange(((SyncAccountSettings)settings).getSyncRange());
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // The network widget gets first chance at results it started, such as WLAN pinning; the base
      // class sees only results the widget did not consume.
      if(!this.networkTypeWidget.handleActivityResult(requestCode, resultCode, data)) {
         super.onActivityResult(requestCode, resultCode, data);
      }

   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      if(!this.networkTypeWidget.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

   }

   @Override
   public void onClick(View view) {
      ViewClickGuard.debounceClick(view);
      // The task runs only through the callback, which validate invokes once the interval is
      // accepted, and then only if the sync range is valid.
      this.intervalWidget.validate(new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            CalDavCreateFragment2.this.syncIfRangeChanged();
         }
      });
   }

   private void syncIfRangeChanged() {
      if(this.syncRangeView.isRangeValid()) {
         this.task.execute();
      }

   }

   @Override
   public void onSaveInstanceState(Bundle bundle) {
      LOG.info("PERSISTING: {}", (new Gson()).toJson(this.buildSettings()));
      // Saved as JSON under syncSettings so a recreated fragment restores the user's unsaved
      // choices, not the stored account values.
      bundle.putString("syncSettings", (new Gson()).toJson(this.buildSettings()));
      super.onSaveInstanceState(bundle);
   }

   private SyncAccountSettings buildSettings() {
      return new SyncAccountSettings(this.username, this.intervalWidget.getInterval(), this.forgetCTagBox.isChecked(), this.allowEmailRemindersBox.isChecked(), this.networkTypeWidget.getNetworkType(), this.networkTypeWidget.getPinnedNetworks(), this.nameView.getName(), this.ignoreEmptyBodiesBox.isChecked(), this.useLegacyOrganizersBox.isChecked(), this.calendarUri, this.syncRangeView.getSyncRange());
   }

   // Returns display names: stored calendars, deselected calendars, checked calendars not returned by the update.
   private List[] collectCalendarChanges() throws Exception {
      // Collects infos of calendars that were connected before this screen; each checked calendar
      // is removed below, leaving only those being dropped. Removal depends on CalendarInfo
      // equality.
      List deselected = new ArrayList<>();
      Iterator iterator = this.calendars.iterator();

      ConnectionWrapper calendar;
      while(iterator.hasNext()) {
         calendar = (ConnectionWrapper)iterator.next();
         if(calendar.isConnected()) {
            deselected.add(calendar.getCalendarInfo());
         }
      }

      List<CalendarInfo> checked = new ArrayList<>();
      iterator = this.checkedCalendars.iterator();

      while(iterator.hasNext()) {
         calendar = (ConnectionWrapper)iterator.next();
         deselected.remove(calendar.getCalendarInfo());
         checked.add(calendar.getCalendarInfo());
      }

      List storedNames = new LinkedList();
      List deselectedNames = new LinkedList();
      List remainingNames = new LinkedList();
      this.addCalendarNames(deselectedNames, deselected);
      // A new account is created only if at least one calendar is checked; with none checked all
      // three lists stay empty. Example of the update branch: connected A and B, checked B and C
      // gives deselected [A]; if the update returns [B], stored is [B] and remaining is [C].
      if(this.account == null) {
         if(checked.size() > 0) {
            this.account = this.accountHelper.createAccount(this.calendarUri, this.username, this.password, checked);
            this.addCalendarNames(storedNames, checked);
         }
      } else {
         List<CalendarInfo> updated = this.accountHelper.updateCalendarInfos(this.account, checked);
         Iterator<CalendarInfo> updatedIterator = updated.iterator();

         while(updatedIterator.hasNext()) {
            CalendarInfo calendarInfo = updatedIterator.next();
            // Whatever the update returned is struck from checked, so remainingNames lists checked
            // calendars the update did not return.
            checked.remove(calendarInfo);
         }

         this.addCalendarNames(storedNames, updated);
         this.addCalendarNames(remainingNames, checked);
      }

      return new List[]{storedNames, deselectedNames, remainingNames};
   }

   private void openNextScreen() {
      // Pops back to the schedule fragment named by getFragmentClass.
      this.navigateBackTo(this.getFragmentClass());
   }

   private void storeSettings() {
      SyncAccountSettings settings = this.buildSettings();
      LOG.info("Storing settings in account manager. interval: {}, in ms.", settings.getInterval());
      // The old reminder flag must be read before setSettings overwrites it; when it changed, the
      // calendar infos are refreshed for the account.
      boolean allowReminders = this.accountHelper.getSettings(this.account).getAllowEmailReminders();
      this.accountHelper.setSettings(this.account, settings);
      if(allowReminders != this.allowEmailRemindersBox.isChecked()) {
         this.accountHelper.updateCalendarInfos(this.account);
         LOG.info("Allowing emails changed to: " + this.allowEmailRemindersBox.isChecked());
      }

      // Remembered as the default interval, which restoreSettings uses when the next new account
      // is set up.
      PreferencesGen.getInstance(this.getContext()).setDefaultCalDAVInterval(settings.getInterval());
      long nextRun;
      if(settings.getInterval().hasDay()) {
         // With a day component, the next run is computed from one interval before now, presumably
         // landing on the next slot; otherwise the job is due immediately.
         nextRun = settings.getInterval().calculateNext(System.currentTimeMillis() - settings.getInterval().getInterval());
      } else {
         nextRun = System.currentTimeMillis();
      }

      // The job request carries the account name, interval and network constraints, so the sync
      // job follows the new settings.
      JobService.requestRetrigger("CaldavCreate", this.getContext(), new Who(Schedule.TYPE.CALDAV, 0L, this.account.name, nextRun, settings.getInterval(), 0, this.networkTypeWidget.getNetworkType(), this.networkTypeWidget.getPinnedNetworks()));
   }

   public Class getFragmentClass() {
      return CalDavScheduleFragment.class;
   }

   @Override
   protected String getTitle() {
      return this.getString(ResourceIds.caldav_title);
   }

   @Override
   protected String getSubtitle() {
      return this.getString(ResourceIds.caldav_create_subtitle);
   }

   /**
    * Runs collectCalendarChanges as its work step and passes the three name lists to
    * handleSyncResult.
    */
   private class CalDavCreateTask extends DialogTask {

      private CalDavCreateTask(Activity activity, LoadingErrorView loadingErrorView) {
         super(activity, loadingErrorView);
      }

      protected List[] fetchCalendarChanges(Void unused) throws Exception {
         return CalDavCreateFragment2.this.collectCalendarChanges();
      }

      protected void handleSyncResult(final List[] result) {
         super.onSuccess(result);
         boolean syncAutomatically;
         // Nothing stored and nothing remaining means no calendars are left, logged as a deleted
         // account; settings are then neither stored nor scheduled.
         if(result[0].size() <= 0 && result[2].size() <= 0) {
            syncAutomatically = ContentResolver.getSyncAutomatically(CalDavCreateFragment2.this.account, "com.android.calendar");
            LOG.info("Account was deleted.");
         } else {
            CalDavCreateFragment2.this.storeSettings();
            syncAutomatically = ContentResolver.getSyncAutomatically(CalDavCreateFragment2.this.account, "com.android.calendar");
            // When the account syncs automatically but global sync is off, the master-sync dialog
            // comes first and the summary follows on dismissal; the return stops a second summary
            // from opening.
            if(syncAutomatically && !ContentResolver.getMasterSyncAutomatically()) {
               DialogFactory.showMasterSyncDialog(this.getActivity(), new DialogInterface.OnDismissListener() {
                  @Override
                  public void onDismiss(DialogInterface dialog) {
                     Account account = CalDavCreateFragment2.this.account;
                     Activity activity = CalDavCreateTask.this.getActivity();
                     List[] lists = result;
                     DialogFactory.showSyncSummary(account, activity, lists[0], lists[1], lists[2], true, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                           CalDavCreateFragment2.this.openNextScreen();
                        }
                     });
                  }
               });
               return;
            }
         }

         // The summary gets the automatic-sync flag read above; dismissing it moves on to the
         // schedule screen.
         DialogFactory.showSyncSummary(CalDavCreateFragment2.this.account, this.getActivity(), result[0], result[1], result[2], syncAutomatically, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
               CalDavCreateFragment2.this.openNextScreen();
            }
         });
      }

      @Override
      protected Object doInBackground(Object param) throws Exception {
         return this.fetchCalendarChanges((Void)param);
      }

      @Override
      protected void onSuccess(Object result) {
         this.handleSyncResult((List[])result);
      }
   }
}
