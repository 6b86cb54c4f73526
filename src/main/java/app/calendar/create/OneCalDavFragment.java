/*
 * Detail screen for one CalDAV calendar of an account: it shows the calendar's name and access
 * mode and lists the sync jobs of its schedule. CalDavJobsTask loads the schedule and its jobs
 * into the list, running on resume and after sync progress finishes. Pull-to-refresh forces a sync
 * job for the account. The progress layout reports back through onProgressFinished, and the
 * options button edits the schedule's result-overview flag.
 */
package app.calendar.create;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import app.ui.loading.LoadingErrorView;
import app.resources.ResourceIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.ui.adapters.JobAdapter;
import app.calendar.task.DialogTask;
import app.signal.SignalBroadcaster;
import app.support.DialogFactory;
import app.support.HtmlUtils;
import app.support.ViewClickGuard;
import app.fragments.BaseCalendarFragment;
import app.caldav.CalDavClient;

import tk.beldavio.ical.fragments.view.EventDisplayFragment;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.ical.views.progress.ProgressRefreshLayout;

public class OneCalDavFragment extends BaseCalendarFragment implements ProgressRefreshLayout.ProgressFinishedListener, AdapterView.OnItemClickListener, View.OnClickListener {
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.OneCaldavActivity");
    /**
     * Set by each CalDavJobsTask run; stays null until a schedule is found, and onClick does
     * nothing while it is null.
     */
    private Schedule schedule;
    private View syncButton;
    private ListView listView;
    private Database database;
    private CalendarInfo calendarInfo;
    /**
     * Looked up by name among the app's accounts; stays null if no account matches, which disables
     * forced sync and progress tracking.
     */
    private Account account;
    private ProgressRefreshLayout refreshLayout;
    private JobAdapter jobAdapter = new JobAdapter();
    private CalDavJobsTask syncTask;

    public static Bundle createArguments(CalendarInfo calendarInfo, String account) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("calendarInfo", calendarInfo);
        bundle.putString("accountName", account);
        return bundle;
    }

    private void refreshUi() {
        LOG.debug("Updating caldav ui.");
        // Skipped when unlicensed, before onViewCreated has built the task, or while a load is
        // already running, so overlapping triggers cause no second load.
        if (!this.isUnlicensed() && this.syncTask != null && !this.syncTask.isRunning()) {
            this.syncTask.execute();
        }

    }

    @Override
    public void onDestroyView() {
        if (this.refreshLayout != null) {
            // Releases the progress layout's source binding made in onViewCreated before the view
            // goes away.
            this.refreshLayout.detach();
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.refreshUi();
    }

    @Override
    public void onViewCreated(View view, Bundle inState) {
        super.onViewCreated(view, inState);
        this.database = Database.getInstance(this.getActivity());
        this.syncTask = new CalDavJobsTask(this.getActivity(), this.getContentView());
        this.listView = (ListView) view.findViewById(ViewIds.one_caldav_list);
        View footer = LayoutInflater.from(this.getContext()).inflate(StringIds.one_caldav_footer,
                this.listView, false);
        // The footer is added as not selectable, so taps on it are not reported as list items.
        this.listView.addFooterView(footer, (Object) null, false);
        this.listView.setEmptyView(view.findViewById(ViewIds.one_caldav_empty));
        this.listView.setOnItemClickListener(this);
        this.syncButton = view.findViewById(ViewIds.one_caldav_options);
        this.syncButton.setOnClickListener(this);
        this.calendarInfo = (CalendarInfo) this.getArguments().getSerializable("calendarInfo");
        ((TextView) view.findViewById(ViewIds.one_caldav_info)).setText(HtmlUtils.fromHtml(this.getString(ResourceIds.one_caldav_calendar_info,
                this.calendarInfo.getDisplayName(),
                this.getString(this.calendarInfo.getAccessMode().isCanWrite() ?
                        ResourceIds.access_read_write : ResourceIds.access_read_only))));
        String accountName = this.getArguments().getString("accountName");
        // Without an account name the fragment closes; the refresh layout then stays unset, so
        // onDestroyView checks it for null.
        if (accountName == null) {
            this.finishFragment(false);
        } else {

            for (Account acc : (new AccountHelper(this.getActivity())).getICalAccounts()) {
                if (accountName.equals(acc.name)) {
                    this.account = acc;
                    break;
                }
            }

            this.refreshLayout = (ProgressRefreshLayout) view.findViewById(ViewIds.one_caldav_refresh);
            this.refreshLayout.setOnProgressFinishedListener(this);
            this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A forced job for the whole account runs the sync; if no account matched, the
                    // spinner is stopped at once so it does not spin forever.
                    if (OneCalDavFragment.this.account != null) {
                        JobService.startForced("OneCaldav",
                                OneCalDavFragment.this.getContext(),
                                JobService.createWhoForAccount(OneCalDavFragment.this.getContext(),
                                        OneCalDavFragment.this.account), true);
                    } else {
                        OneCalDavFragment.this.refreshLayout.setRefreshing(false);
                    }

                }
            });
            // The pull-to-refresh hint shows on each visit until the snackbar action clears the
            // preference.
            if (PreferencesGen.getInstance(this.getContext()).isShowPullToRefreshCalDAVInfo()) {
                DialogFactory.showSnackbar(this.refreshLayout, ResourceIds.pull_to_refresh_info, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PreferencesGen.getInstance(OneCalDavFragment.this.getContext()).setShowPullToRefreshCalDAVInfo(false);
                    }
                });
            }

            if (this.account != null) {
                // Progress is tracked for this account and calendar URI; the broadcast asks for
                // the account's current status to be sent again, so a running sync shows at once.
                this.refreshLayout.attachToSource(this.account.name, this.calendarInfo.getFullUri());
                Intent intent = new Intent(SignalBroadcaster.buildResendStringAction(this.account.name));
                this.getContext().sendBroadcast(intent);
            }

        }
    }

    @Override
    public void onProgressFinished(boolean success, boolean finished) {
        // Jobs reload on success or on a failure that has finished; an unfinished failure leaves
        // the list as it is.
        if (success) {
            this.refreshUi();
        }

        if (!success && finished) {
            this.refreshUi();
        }

    }

    @Override
    public void onClick(View view) {
        ViewClickGuard.debounceClick(view);
        if (this.schedule != null) {
            DialogFactory.showCheckboxListSimple(this.getContext(), StringIds.dialog_result_overview, new DialogFactory.CheckableListCallback() {
                @Override
                public void onItemChanged(int index, List items, boolean checked) {
                }

                @Override
                public void onChecked(boolean[] args) {
                    try {
                        // The schedule is read again from the database and only its overview flag
                        // is changed, so a stale cached copy does not overwrite other stored
                        // fields.
                        Schedule storedSchedule = OneCalDavFragment.this.database.getSchedule(OneCalDavFragment.this.schedule.getId());
                        storedSchedule.saveResultOverview(args[0]);
                        OneCalDavFragment.this.database.saveSchedule(storedSchedule);
                    } catch (Exception e) {
                        LOG.error("Could not save result overview setting.", e);
                    }

                }

                @Override
                public void onLoad(List views) {
                    ((Checkable) views.get(0)).setChecked(OneCalDavFragment.this.schedule.isSaveResultOverViewEnabled());
                }
            });
        }

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
        Job job = (Job) this.jobAdapter.getItem(position);
        // Only jobs marked as having process results, set during loadJobs, open the event display;
        // other rows ignore taps.
        if (job.hasProcessResults()) {
            this.getMainActivity().startFragmentNow(EventDisplayFragment.class, EventDisplayFragment.createArguments(job), 0,
                    true);
        }

    }

    @Override
    protected String getTitle() {
        return this.getString(ResourceIds.caldav_title);
    }

    @Override
    protected String getSubtitle() {
        // The scheme up to the first "//" and one trailing slash are stripped, so a URI ending in
        // "/cal/" appears after the username and "@" as host plus "/cal".
        return this.calendarInfo.getUsername() + "@" + this.calendarInfo.getFullUri()
                .replaceAll("http.*?//", "").replaceAll("/$", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(StringIds.fragment_one_caldav, container, false);
    }

    private class CalDavJobsTask extends DialogTask {
        private CalDavJobsTask(Activity activity, LoadingErrorView loadingErrorView) {
            super(activity, loadingErrorView);
        }

        protected List loadJobs(Void unused) {
            // Also sets the fragment's schedule field, which onClick reads later.
            OneCalDavFragment.this.schedule = CalDavClient.getSchedule(PreferencesGen.getInstance(this.getContext()),
                    OneCalDavFragment.this.database, OneCalDavFragment.this.calendarInfo.getUsername(),
                    OneCalDavFragment.this.calendarInfo);
            if (OneCalDavFragment.this.schedule == null) {
                // No schedule yet means no jobs, so an empty list is shown and the empty view
                // appears.
                return new ArrayList();
            } else {
                List<Job> localJobs = Database.getInstance(this.getActivity()).getJobs
                        (OneCalDavFragment.this.schedule.getId());
                if (localJobs != null && !localJobs.isEmpty()) {

                    for (Job job : localJobs) {
                        // Each job is flagged by whether stored process results exist, which
                        // onItemClick uses to decide whether a row opens details.
                        job.setHasProcessResults(CountingProcessListener.hasResults(this.getContext(), job));
                    }
                }

                return localJobs;
            }
        }

        protected void handleJobsLoaded(List jobs) {
            super.onSuccess(jobs);
            OneCalDavFragment.this.jobAdapter.setItems(jobs);
            // The adapter is set after the items are replaced.
            OneCalDavFragment.this.listView.setAdapter(OneCalDavFragment.this.jobAdapter);
        }

        @Override
        protected Object doInBackground(Object o) {
            return this.loadJobs((Void) o);
        }

        @Override
        protected void onSuccess(Object o) {
            this.handleJobsLoaded((List) o);
        }
    }
}
