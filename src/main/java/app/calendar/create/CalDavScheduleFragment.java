/*
 * Lists the CalDAV calendars of each account from getICalAccounts with their last sync job. From
 * it the user can add a calendar, edit an account's connection, open per-calendar settings, clear
 * an account's calendars or toggle a store-overview preference. ScheduleLoadTask runs
 * loadCalDavSchedules in the background and hands the result to scheduleAdapter. stopSyncTask
 * executes that task when it is not running; it is called on resume, on refresh, after a deletion
 * and when a non-running sync signal arrives. SyncSignalReceiver, registered in onViewCreated and
 * unregistered in onDestroyView, marks calendars in the adapter while running signals arrive.
 */
package app.calendar.create;

import android.accounts.Account;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import app.calendar.task.DialogTask;
import app.fragments.BaseCalendarFragment;
import app.resources.ResourceIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.signal.MatcherFactory;
import app.signal.SignalBroadcaster;
import app.signal.SignalMatcher;
import app.support.DialogFactory;
import app.support.ViewClickGuard;
import app.tasks.AbstractAsyncTask;
import app.ui.adapters.CaldavScheduleAdapter;

import tk.beldavio.android.deprecatedutils.views.SectionListView;
import tk.beldavio.ical.broadcasting.SIGNAL;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.SyncAccountSettings;
import tk.beldavio.ical.model.caldav.CaldavScheduleInfo;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.services.jobservice.Who;
import tk.beldavio.ical.tools.caldav.AccountHelper;

public class CalDavScheduleFragment extends BaseCalendarFragment implements View.OnClickListener, AdapterView.OnItemClickListener, CaldavScheduleAdapter.ScheduleActionListener
{
    private View                   addCalendarButton;
    private View                   settingsButton;
    private AccountHelper accountHelper;
    private Database              database;
    /**
     * Created in onViewCreated. Until then it is null and stopSyncTask does nothing.
     */
    private AbstractAsyncTask     syncTask;
    /**
     * Created with the fragment but registered only while a view exists, so signals update an
     * adapter that is attached to a list.
     */
    private BroadcastReceiver     syncReceiver = new SyncSignalReceiver();
    private CaldavScheduleAdapter scheduleAdapter;

    @Override
    public void onDestroyView()
    {
        // Pairs with the registration in onViewCreated, so each new view registers the receiver
        // once more.
        getContext().unregisterReceiver(syncReceiver);
        super.onDestroyView();
    }

    @SuppressWarnings("deprecation")
    private void showStoreOverviewDialog()
    {
        // Shows a single checkbox loaded from the preference. The value is written back only in
        // onChecked, so toggles in onItemChanged are ignored.
        final Preferences preferences = PreferencesGen.getInstance(getContext());
        DialogFactory.showCheckboxList(getContext(),
                                        StringIds.y0,
                                        ResourceIds.r6,
                                        new DialogFactory.CheckableListCallback()
                                        {
                                            @Override
                                            public void onLoad(List<View> checkViews)
                                            {
                                                ((Checkable) checkViews.get(0)).setChecked(preferences.isStoreOverviewCalDAV());

                                            }

                                            @Override
                                            public void onItemChanged(int i, List<View> views, boolean b)
                                            {

                                            }

                                            @Override
                                            public void onChecked(boolean[] checks)
                                            {

                                                preferences.setStoreOverviewCalDAV(checks[0]);
                                            }
                                        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
        stopSyncTask();
    }

    /**
     * Executes the load task only when it exists and is not already running. Triggers that
     * overlap, such as a resume and a signal, do not start a second load.
     */
    private void stopSyncTask()
    {
        if (syncTask != null && !syncTask.isRunning())
        {
            syncTask.execute();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        database = Database.getInstance(getActivity());
        accountHelper = new AccountHelper(getActivity());
        addCalendarButton = view.findViewById(ViewIds.O0);
        settingsButton = view.findViewById(ViewIds.R0);
        addCalendarButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        SectionListView listView = (SectionListView) view.findViewById(ViewIds.Q0);
        View footer = LayoutInflater.from(getContext()).inflate(StringIds.L0, listView, false);
        // The footer is added as not selectable, so clicks on it do not reach onItemClick.
        listView.addFooterView(footer, null, false);
        View headerView = LayoutInflater.from(getActivity()).inflate(StringIds.c0, listView, false);
        listView.setPinnedHeaderView(headerView);
        scheduleAdapter = new CaldavScheduleAdapter(this, getResources());
        listView.setAdapter(scheduleAdapter);
        listView.setOnItemClickListener(this);
        listView.setEmptyView(view.findViewById(ViewIds.P0));
        // The task is created here but not executed. The first load comes from onResume, which
        // follows view creation.
        syncTask = new ScheduleLoadTask(getActivity());
        getContext().registerReceiver(syncReceiver, SignalBroadcaster.buildDispatchFilter());
    }

    @Override
    public void onEdit(final CaldavScheduleInfo scheduleInfo)
    {
        // The calendar's base URI goes in as "caldavuri", so CalDavConnectFragment opens in edit
        // mode for this account and connects automatically.
        Bundle args = CalDavConnectFragment.createCredentialsArgs(
                    scheduleInfo.getCalendarInfo().getBaseUri(),
                    scheduleInfo.getCalendarInfo().getUsername(),
                    scheduleInfo.getCalendarInfo().getPassword());
        getMainActivity().startFragmentNow(CalDavConnectFragment.class, args, 0, true);
    }

    @Override
    public void onClick(View v)
    {
        ViewClickGuard.debounceClick(v);

        if (v == addCalendarButton)
        {
            getMainActivity().startFragmentNow(CalDavProviderFragment.class, new Bundle(), 0, true);
        }
        else if (v == settingsButton)
        {
            showStoreOverviewDialog();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Reads through parent.getAdapter() rather than scheduleAdapter. Because a footer view was
        // added, the ListView's adapter is a wrapper, and position is counted against that
        // wrapper.
        CaldavScheduleInfo info = (CaldavScheduleInfo) parent.getAdapter().getItem(position);
        Bundle             args = OneCalDavFragment.createArguments(info.getCalendarInfo(), info.getAccountName());
        getMainActivity().startFragmentNow(getSettingsFragmentClass(), args, 0, true);
    }

    @Override
    protected String getSubtitle()
    {
        return getString(ResourceIds.s6);
    }

    @Override
    protected String getTitle()
    {
        return getString(ResourceIds.m6);
    }

    @Override
    protected boolean requiresLicense()
    {
        return true;
    }

    @Override
    public void refresh()
    {
        stopSyncTask();
    }

    /**
     * Builds one CaldavScheduleInfo per calendar of each account. It looks up the stored schedule
     * by username and full URI and that schedule's last job; the job is null when no schedule
     * exists. It runs on the background thread of ScheduleLoadTask.
     */
    private List loadCalDavSchedules()
    {
        List ds     = new LinkedList();

        for (final Account account : accountHelper.getICalAccounts())
        {
            List<CalendarInfo> dsList = accountHelper.getCalendarInfos(account);

            for (CalendarInfo info : dsList)
            {
                Schedule lastJob = database.getScheduleByCalendarUri(info.getUsername(), info.getFullUri());
                Job      job     = null;

                if (lastJob != null)
                {
                    job = database.getLastJob(lastJob.getId());
                }

                // Queried per calendar, but the answer depends only on the account and the
                // calendar authority string.
                boolean synchronizing = ContentResolver.getSyncAutomatically(
                            account, "com.android.calendar");

                SyncAccountSettings settings = accountHelper.getSettings(account);
                CaldavScheduleInfo  schedule = new CaldavScheduleInfo(info, job, account.name, settings.getName(),
                                                                      synchronizing, settings.getInterval().getInterval());
                ds.add(schedule);
            }
        }

        return ds;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(StringIds.y, container, false);
    }

    public Class getSettingsFragmentClass()
    {
        return OneCalDavFragment.class;
    }

    @Override
    public void onDelete(final CaldavScheduleInfo scheduleInfo)
    {
        DialogFactory.showConfirmWithMessage(
                    getContext(),
                    scheduleInfo.getAccountName(),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            new DialogTask<Void, Void>(CalDavScheduleFragment.this, getContentView())
                            {
                                @Override
                                protected Void runInBackground(Void aVoid)
                                {
                                    accountHelper.updateCalendarInfos(
                                                accountHelper.getAccountByName(scheduleInfo.getAccountName()),
                                                new ArrayList());

                                    return null;
                                }

                                @Override
                                protected void onSuccess(Void aVoid)
                                {
                                    super.onSuccess(aVoid);
                                    Who transision = new Who(Schedule.TYPE.CALDAV, 0L, scheduleInfo
                                                    .getAccountName(), 0L, null, 0, null, null);
                                    JobService.requestRemoval("CaldavCreate", getContext2(), transision);
                                    stopSyncTask();
                                }
                            }.execute();
                        }
                    },
                    null);
    }

    /**
     * Loads the schedule list off the main thread. The raw List it returns goes straight to
     * scheduleAdapter.setItems.
     */
    private class ScheduleLoadTask extends DialogTask<Void, List>
    {
        private ScheduleLoadTask(Activity activity)
        {
            super(activity, getContentView());
        }

        protected List runInBackground(Void aVoid)
        {
            return loadCalDavSchedules();
        }

        protected void onSuccess(List calendars)
        {
            super.onSuccess(calendars);
            scheduleAdapter.setItems(calendars);
        }
    }

    /**
     * Translates sync broadcasts into adapter markers. The signal value is used as a string key.
     * For running signals, the chapter id names the account.
     */
    private class SyncSignalReceiver extends BroadcastReceiver
    {
        private SignalMatcher intentHelper = MatcherFactory.matchAnyStringId();

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Intents the matcher rejects are dropped before any signal is read from them.
            if (!intentHelper.matchIntent(intent))
            {
                return;
            }

            SIGNAL signal = intentHelper.getSignalFromAction(intent);

            if (signal.isRunning())
            {
                String account = intentHelper.getChapterId(intent);

                // A running signal without a chapter id changes nothing.
                if (account != null)
                {
                    // CHAPTER_FINISHED and CHAPTER_FAILED clear the account's marker. Every other
                    // running signal sets it.
                    if (SIGNAL.CHAPTER_FINISHED.equals(signal) || SIGNAL.CHAPTER_FAILED.equals(signal))
                    {
                        scheduleAdapter.removeSelection((String) intentHelper.getSignalValue(), account);
                    }
                    else
                    {
                        scheduleAdapter.addSelection((String) intentHelper.getSignalValue(), account);
                    }
                }
            }
            else
            {
                // A non-running signal clears the marker for this value on every account, passing
                // null for the account, and then reloads the list.
                scheduleAdapter.removeSelection((String) intentHelper.getSignalValue(), null);
                stopSyncTask();
            }
        }

    }
}
