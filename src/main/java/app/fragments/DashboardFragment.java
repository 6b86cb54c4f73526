/*
 * Shows a dashboard of action views whose clicks open other fragments, and a button whose icon
 * reflects the encryption state. onViewCreated finds the container and the button, then
 * setupLayout inflates the portrait or landscape grid into the container. setupLayout also wires
 * each action to the single onClick dispatcher, and a configuration change runs it again. One
 * action loads schedules and accounts in the background and counts them per type. It then lets the
 * user choose types and force-starts a job for each chosen schedule or account.
 */
package app.fragments;

import static app.resources.DrawableIds.*;
import static app.resources.ResourceIds.*;
import static app.resources.StringIds.*;
import static app.resources.ViewIds.*;

import android.accounts.Account;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Iterator;
import java.util.List;

import app.calendar.create.CalDavScheduleFragment;
import app.calendar.task.DialogTask;
import app.calendar.ui.ChooseCalendarFragment;
import app.schedule.ExportOptionsFragment;
import app.schedule.ImportSettingsFragment;
import app.schedule.TransferSettingsFragment;
import app.support.DialogFactory;
import app.support.LogReportListener;
import app.support.ViewClickGuard;
import app.ui.fragment.CalendarTransferFragment;
import app.ui.fragment.ToolsFragment;
import app.ui.loading.LoadingErrorView;
import crypto.EncryptionManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import settings.EncryptionSettingsFragment;
import settings.SettingsFragment;

import tk.beldavio.ical.MainActivity;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.tools.caldav.AccountHelper;

public class DashboardFragment extends BaseCalendarFragment implements View.OnClickListener {

    private final static Logger LOG = LoggerFactory.getLogger("tk.beldavio.ical.fragments.DashboardFragment");

    /**
     * Null until onViewCreated; updateFabIcon checks it before use.
     */
    private FloatingActionButton fab;
    /**
     * Holds the grid for the current orientation; setupLayout replaces its children each time it
     * runs.
     */
    private ViewGroup contentLayout;

    /**
     * Chosen from the current orientation, so any value other than portrait, including undefined,
     * gives the landscape layout.
     */
    private int getLayoutId() {
        Context context = getActivity();
        Configuration configuration = context.getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            return _fragment_dashboard_portrait;
        } else {
            return _fragment_dashboard_landscape;
        }
    }

    private void setupLayout() {
        ViewGroup layout = this.contentLayout;

        // Clearing first stops a second call, after rotation, from stacking two grids, and the
        // listeners below bind to the fresh views.
        layout.removeAllViews();

        LayoutInflater.from(getContext()).inflate(getLayoutId(), this.contentLayout);

        layout.findViewById(_actionExport).setOnClickListener(this);
        layout.findViewById(_actionFavImport).setOnClickListener(this);
        layout.findViewById(_actionFavExport).setOnClickListener(this);
        layout.findViewById(_actionTransferCalendar).setOnClickListener(this);
        layout.findViewById(_actionSyncAll).setOnClickListener(this);
        layout.findViewById(_settingsImport).setOnClickListener(this);
        layout.findViewById(_settingsExport).setOnClickListener(this);
        layout.findViewById(_settingsTransfer).setOnClickListener(this);
        layout.findViewById(_createSchedule).setOnClickListener(this);

        // On API level 14 and below, the create-calendar action is hidden but keeps its space,
        // because it is INVISIBLE and not GONE, and it gets no listener.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            layout.findViewById(_createCalendar).setVisibility(View.INVISIBLE);
        } else {
            layout.findViewById(_createCalendar).setOnClickListener(this);
        }

        layout.findViewById(_manageSchedule).setOnClickListener(this);
        layout.findViewById(_manageCalendar).setOnClickListener(this);
        layout.findViewById(_reportBug).setOnClickListener(this);
    }

    private void updateFabIcon() {
        EncryptionManager encryptionManager = EncryptionManager.getInstance(getActivity());

        if (fab != null) {
            // A decryption failure takes precedence over the encrypted state; the logout icon is
            // the fallback.
            if (encryptionManager.isDecryptionFailed()) {
                fab.setImageResource(_ic_encryption_failed);
            } else if (encryptionManager.isEncrypted()) {
                fab.setImageResource(_ic_encryption_login);
            } else {
                fab.setImageResource(_ic_encryption_logout);
            }
        }
    }

    private void syncAll() {
        new DialogTask<Void, Pair<List<Schedule>, Account[]>>(this, LoadingErrorView.create(getContext())) {

            @Override
            protected Pair<List<Schedule>, Account[]> doInBackground(Void input) {
                Database database = Database.getInstance(getContext2());

                List<Schedule> schedules = database.getSchedules(Schedule.TYPE.values());

                // CalDAV schedules are dropped here because CalDAV jobs are started per account
                // further on.
                for (Iterator<Schedule> iterator = schedules.iterator(); iterator.hasNext(); ) {
                    Schedule schedule = iterator.next();
                    if (schedule.getType() == Schedule.TYPE.CALDAV) {
                        iterator.remove();
                    }
                }

                // If the account lookup fails, the array stays empty and the run continues with
                // schedules only.
                Account[] accounts = new Account[0];
                try {
                    AccountHelper accountHelper = new AccountHelper(getContext2());
                    accounts = accountHelper.getICalAccounts();
                } catch (Exception e) {
                }
                return new Pair<List<Schedule>, Account[]>(schedules, accounts);
            }

            @Override
            protected void onSuccess(final Pair<List<Schedule>, Account[]> result) {
                super.onSuccess(result);
                // With no schedules and no accounts, only a toast is shown.
                if (result.first.size() > 0 || result.second.length > 0) {
                    // Counts are indexed by enum ordinal. The database is read again to count
                    // every type, and then the CalDAV slot is replaced by the account count. For
                    // example, 2 local schedules, 3 CalDAV schedules and 1 account give 2 in the
                    // local slot and 1 in the CalDAV slot.
                    int[] taskSize = new int[Schedule.TYPE.values().length];

                    List<Schedule> allSchedules = Database.getInstance(getContext2()).
                            getSchedules(Schedule.TYPE.values());

                    for (Schedule schedule : allSchedules) {
                        taskSize[schedule.getType().ordinal()]++;
                    }
                    taskSize[Schedule.TYPE.CALDAV.ordinal()] = result.second.length;

                    DialogFactory.showTypeSelector(getContext2(), taskSize,
                            new DialogFactory.ListResultCallback() {

                                @Override
                                public void onResult(List result2) {
                                    // result2 holds the chosen types; each remaining non-CalDAV
                                    // schedule of a chosen type is force-started with the tag
                                    // StartAll.
                                    for (Schedule schedule : result.first) {
                                        if (!result2.contains(schedule.getType())) {
                                            continue;
                                        }

                                        JobService.startForced("StartAll", getContext2(),
                                                               JobService.createWhoFromSchedule(schedule), true);
                                    }
                                    // Accounts are started only when CalDAV was among the chosen
                                    // types.
                                    if (result2.contains(Schedule.TYPE.CALDAV)) {
                                        for (Account account : result.second) {
                                            JobService.startForced("StartAll", getContext2(),
                                                                   JobService.createWhoForAccount(
                                                                           getContext2(), account), true);
                                        }
                                    }
                                    // The toast appears whenever at least one type was chosen.
                                    if (result2.size() > 0) {
                                        Toast.makeText(getContext2(), _schedulesStartingMessage,
                                                       Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                } else {
                    Toast.makeText(getContext2(), _noSchedulesMessage, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(_fragment_dashboard, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        contentLayout = view.findViewById(_contentLayout);
        fab = view.findViewById(_settingsFab);
        fab.setOnClickListener(this);

        setupLayout();
    }

    @Override
    protected String getTitle() {
        return getString(_calendarDashboard);
    }

    @Override
    protected String getSubtitle() {
        return null;
    }

    @Override
    public void onClick(View view) {
        ViewClickGuard.debounceClick(view);
        int id = view.getId();

        if (id == _settingsFab) {
            startFragment(SettingsFragment.class, new Bundle(), 0, true);
        } else if (id == _actionSyncAll) {
            MainActivity activity = getMainActivity();
            if (activity != null) {
                ActionBar actionBar = activity.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.openOptionsMenu();
                }
            }
        } else if (id == _manageCalendar) {
            startFragment(EncryptionSettingsFragment.class, new Bundle(), 0, true);
        } else if (id == _actionExport) {
            // Request code 400 comes back to the activity with the chooser's result; the other
            // targets use 0.
            startFragment(ChooseCalendarFragment.class, ChooseCalendarFragment.createArguments(true, null), 400, true);
        } else if (id == _createCalendar) {
            startFragment(CalDavScheduleFragment.class, new Bundle(), 0, true);
        } else if (id == _actionFavImport) {
            // Passes the top calendar, which is the base when no top was set.
            startFragment(FavoriteImportFragment.class, FavoriteImportFragment.createArguments(true, getTopCalendar(), false, null), 0, true);
        } else if (id == _actionFavExport) {
            startFragment(ExportFragment.class, ExportFragment.createArgs(true, getTopCalendar(), false, null, null), 0, true);
        } else if (id == _actionTransferCalendar) {
            startFragment(CalendarTransferFragment.class, new Bundle(), 0, true);
        } else if (id == _settingsExport) {
            startFragment(ExportOptionsFragment.class, new Bundle(), 0, true);
        } else if (id == _settingsImport) {
            startFragment(ImportSettingsFragment.class, new Bundle(), 0, true);
        } else if (id == _settingsTransfer) {
            startFragment(TransferSettingsFragment.class, new Bundle(), 0, true);
        } else if (id == _manageSchedule) {
            startFragment(ToolsFragment.class, new Bundle(), 0, true);
        } else if (id == _reportBug) {
            DialogFactory.showFailureDialog(getActivity(), new LogReportListener(getActivity(), "support"), null);
        } else if (id == _createSchedule) {
            syncAll();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the grid for the new orientation. This callback runs only when the activity
        // handles configuration changes itself instead of being recreated.
        setupLayout();
    }

    @Override
    public void refresh() {
        super.refresh();

        // Refreshing the icon here and on resume shows any change of encryption state made while
        // this screen was hidden.
        updateFabIcon();
    }

    @Override
    public void onResume() {
        super.onResume();

        updateFabIcon();
    }

}
