/*
 * Shows the result of a sync for one account or one schedule and lets the user restart that sync
 * or open its settings. Callers build the launch intent from the static bundle factories. onCreate
 * resolves the account or schedule from the extras and cancels its notification. It then either
 * restarts the sync and closes, loads a serialized ErrorCollector from this app's content URI on a
 * background task, or shows the single exception passed in. The pager puts a general error page
 * first when there is an overall exception, followed by one page per calendar whose collector has
 * errors.
 */
package tk.beldavio.ical.sync;

import app.schedule.ExportOptionsFragment;
import app.schedule.ImportSettingsFragment;
import app.schedule.ScheduleDetailFragment;
import app.schedule.TransferSettingsFragment;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.calendar.create.CalDavScheduleFragment;
import app.calendar.task.DialogTask;
import app.io.IoUtils;
import app.notifications.NotificationHelper;
import app.notifications.NotificationIds;
import app.resources.ResourceIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import util.ListSorter;
import navigation.FragmentStackBuilder;
import app.support.CalendarTools;
import app.support.ViewClickGuard;
import app.ui.loading.LoadingErrorView;
import app.ui2.AppConstants;
import app.ui2.BaseActivity;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.exceptions.EmptyEventBodyException;
import tk.beldavio.ical.exceptions.ExceptionToString;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.ical.processor.StatusObject;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.tools.caldav.AccountHelper;

public class SyncerReportActivity extends BaseActivity implements View.OnClickListener {

    private static String EXTRA_EXCEPTION = "exception";
    private static String EXTRA_DATA = "data";
    private static String EXTRA_ACCOUNT_NAME = "accountname";
    private static String EXTRA_SCHEDULE_ID = "scheduleId";
    private static String EXTRA_SYNC_AGAIN = "syncagain";
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.sync.SyncerReportActivity");
    private View syncAgainButton;
    private View editButton;
    private Account account;
    private Schedule schedule;
    private ViewPager pager;
    private ReportPagerAdapter reportAdapter;
    private AccountHelper accountHelper;

    /**
     * Forces a new sync for the account when there is one, otherwise for the schedule; onCreate
     * returns early when neither is set.
     */
    private void restartSync() {
        if (account != null) {
            JobService.startForced("SyncerReport", SyncerReportActivity.this, JobService.createWhoForAccount(SyncerReportActivity.this, account), true);
            Toast.makeText(this, ResourceIds.sync_restarted, Toast.LENGTH_SHORT).show();
        } else {
            JobService.startForced("SyncerReport", SyncerReportActivity.this, JobService.createWhoFromSchedule(schedule), true);
            Toast.makeText(this, ResourceIds.sync_restarted, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Removes, in place, every status whose exception matches exceptionClass according to
     * ExceptionToString.instanceOf, so the loaded report itself changes. A null listener is
     * ignored.
     */
    private void removeExceptionStatuses(CountingProcessListener listener, Class exceptionClass) {
        if (listener == null)
            return;

        Iterator<StatusObject> iterator = listener.getEvents().iterator();
        while (iterator.hasNext()) {
            StatusObject next = iterator.next();
            if (ExceptionToString.instanceOf(next.getException(), exceptionClass)) {
                iterator.remove();
            }
        }
    }

    /**
     * Adds the FAILED and QUITE_FAILED counts; for example, 0 FAILED and 1 QUITE_FAILED gives 1 >
     * 0, so true. A null listener has no failures.
     */
    private boolean hasFailures(CountingProcessListener listener) {
        return listener != null
                && listener.getSuccess()
                .countByState(ProcessListener.STATE.FAILED) + listener.getSuccess().countByState(ProcessListener.STATE.QUITE_FAILED) > 0;
    }

    /**
     * A collector counts as failing when it holds an exception or either of its listeners has
     * failures; populatePager shows only calendars with such collectors.
     */
    private boolean hasErrors(ErrorCollector.Collector collector) {
        return collector != null && (collector.getException() != null || hasFailures(collector.getExportListener()) || hasFailures(collector.getImportListener()));
    }



    /**
     * No data extra is added, so the report shows only the general error page for this exception.
     */
    public static Bundle createScheduleErrorBundle(long scheduleId, Exception exception) {
        Bundle data = new Bundle();
        data.putLong(EXTRA_SCHEDULE_ID, scheduleId);
        data.putSerializable(EXTRA_EXCEPTION, exception);
        return data;
    }



    /**
     * The URI points to a serialized ErrorCollector. It is read by ReportLoadTask and deleted in
     * onDestroy, unless the activity is only recreated.
     */
    public static Bundle createDataBundle(String accountName, Uri collectorUri) {
        Bundle data = new Bundle();
        data.putString(EXTRA_ACCOUNT_NAME, accountName);
        data.putParcelable(EXTRA_DATA, collectorUri);
        return data;
    }

    public static Bundle createAccountErrorBundle(String accountName, Exception exception) {
        Bundle data = new Bundle();
        data.putString(EXTRA_ACCOUNT_NAME, accountName);
        data.putSerializable(EXTRA_EXCEPTION, exception);
        return data;
    }

    /**
     * onCreate reads EXTRA_SYNC_AGAIN as true, restarts the sync and finishes without showing a
     * report.
     */
    public static Bundle createScheduleSyncAgainBundle(long scheduleId) {
        Bundle data = new Bundle();
        data.putLong(EXTRA_SCHEDULE_ID, scheduleId);
        data.putBoolean(EXTRA_SYNC_AGAIN, true);
        return data;
    }

    /**
     * Same as the schedule variant, keyed by account name.
     */
    public static Bundle createAccountSyncAgainBundle(String accountName) {
        Bundle data = new Bundle();
        data.putString(EXTRA_ACCOUNT_NAME, accountName);
        data.putBoolean(EXTRA_SYNC_AGAIN, true);
        return data;
    }

    /**
     * Looks for an exact name match among the helper's iCal accounts. An empty name or no match is
     * logged and yields null, which onCreate treats as not found.
     */
    private Account findAccount(String accountName) {
        if (!TextUtils.isEmpty(accountName)) {
            Account[] calendarAccounts = accountHelper.getICalAccounts();

            for (Account account : calendarAccounts) {
                if (accountName.equals(account.name))
                    return account;
            }
        }

        LOG.error("Account: [{}], could not be found…", accountName);

        return null;
    }

    /**
     * Accepts only content URIs whose authority resolves to a provider of this package. A null
     * URI, another scheme, a missing authority or an unknown provider gives false.
     */
    private boolean isOwnContentUri(Uri uri) {
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) || uri.getAuthority() == null)
            return false;

        ProviderInfo info = getPackageManager().resolveContentProvider(uri.getAuthority(), 0);
        return info != null && getPackageName().equals(info.packageName);
    }

    private void returnToStart() {
        Toast.makeText(this, ResourceIds.report_not_found, Toast.LENGTH_SHORT).show();
        startActivity(new Intent(this, AppConstants.launcherClass));
        finish();
    }

    /**
     * With a null collector map, the method returns before populatePager and leaves the pager
     * without pages.
     */
    private void initCollector(ErrorCollector collector) {
        LOG.debug("Initializing collector...");
        if (collector.getCollectorMap() == null) {
            LOG.error("Collector map is empty. Closing.");
            return;
        }

        populatePager(collector);
    }

    /**
     * calendars and collectors are filled in the same order, so index i of one list belongs to
     * index i of the other; getCollector relies on that.
     */
    private void populatePager(ErrorCollector collector) {
        List<CalendarInfo> calendars = new ArrayList<CalendarInfo>();
        List<ErrorCollector.Collector> collectors = new ArrayList<ErrorCollector.Collector>();

        for (CalendarInfo calendarInfo : (Set<CalendarInfo>) collector.getCollectorMap().keySet()) {
            ErrorCollector.Collector c = (ErrorCollector.Collector) collector.getCollectorMap().get(calendarInfo);

            if (hasErrors(c)) {
                calendars.add(calendarInfo);
                collectors.add(c);
            }
        }

        reportAdapter = new ReportPagerAdapter(getSupportFragmentManager(), collector.getOverallException(), calendars, collectors);
        pager.setAdapter(reportAdapter);
    }

    /**
     * The kind label (account, or the schedule's type) goes into the action bar title and the name
     * into its subtitle. A schedule without a name uses its source calendar's display name, a
     * transfer appends its destination after the "&rarr;" separator, and the result is wrapped by
     * schedule_title_format.
     */
    private void updateTitle() {
        String subTitle;
        String title = "";

        if (account != null) {
            subTitle = getString(ResourceIds.report_subtitle_account);
            title = accountHelper.getSettings(account).getName();

            if (TextUtils.isEmpty(title))
                title = account.name;
        } else {
            // schedule is non-null here because onCreate returns early when both are missing; any
            // type other than EXPORT or IMPORT gets the transfer label.
            switch (schedule.getType()) {
                case EXPORT:
                    subTitle = getString(ResourceIds.schedule_export);
                    break;
                case IMPORT:
                    subTitle = getString(ResourceIds.schedule_import);
                    break;
                default:
                    subTitle = getString(ResourceIds.schedule_transfer);
                    break;
            }

            title = schedule.getName();

            if (TextUtils.isEmpty(title)) {
                if (schedule.getCalendar() != null)
                    title = schedule.getCalendar().getDisplayName();

                if (schedule.getType() == Schedule.TYPE.TRANSFER && schedule.getDestinationCalendar() != null) {
                    title += "&rarr;" + schedule.getDestinationCalendar().getDisplayName();
                }

                title = getString(ResourceIds.schedule_title_format, title);
            }
        }

        getSupportActionBar().setTitle(subTitle);
        getSupportActionBar().setSubtitle(title);
    }

    /**
     * Builds a fragment stack for StartActivity. An account gets the CalDAV schedule screen. A
     * schedule gets its type's settings fragment followed by its detail fragment. With neither,
     * only the support flag is set.
     */
    private void openEditor() {
        Intent intent = new Intent(this, StartActivity.class);

        if (account != null) {
            new FragmentStackBuilder()
                    .addFragment(CalDavScheduleFragment.class)
                    .writeToIntent(intent);
        } else {
            FragmentStackBuilder stackBuilder = new FragmentStackBuilder();

            if (schedule != null) {
                if (schedule.getType() == Schedule.TYPE.EXPORT) {
                    stackBuilder.addFragment(ExportOptionsFragment.class);
                } else if (schedule.getType() == Schedule.TYPE.IMPORT) {
                    stackBuilder.addFragment(ImportSettingsFragment.class);
                } else if (schedule.getType() == Schedule.TYPE.TRANSFER) {
                    stackBuilder.addFragment(TransferSettingsFragment.class);
                }

                stackBuilder.addFragmentWithArgs(ScheduleDetailFragment.class,
                        ScheduleDetailFragment.argsWithScheduleId(null, schedule.getId(), schedule.getType()));
            } else {
                stackBuilder.setShowSupport(true);
            }

            stackBuilder.writeToIntent(intent);
        }

        startActivity(intent);
    }

    /**
     * Returns true only for IGNORE_EMPTY_EVENT_BODY, after removing EmptyEventBodyException
     * statuses from every calendar's import listener; false leaves other operations to the caller.
     * It needs an adapter built from a loaded report, since the exception-only adapter has no
     * collectors list.
     */
    public boolean handleIgnoredEmptyBodies(Pair op) {
        if (op.first == ResolutionTask.OPERATION.IGNORE_EMPTY_EVENT_BODY) {
            for (ErrorCollector.Collector collector : (List<ErrorCollector.Collector>) reportAdapter.collectors) {
                removeExceptionStatuses(collector.getImportListener(), EmptyEventBodyException.class);
            }

            // notifyDataSetChanged has to run on the UI thread. Because getItemPosition reports
            // every page as changed, the pages are rebuilt from the trimmed data.
            runOnUiThread(reportAdapter::notifyDataSetChanged);

            return true;
        }

        return false;
    }

    @Override
    public void onClick(View view) {
        // Both buttons finish the activity after acting.
        ViewClickGuard.debounceClick(view);
        if (view == syncAgainButton) {
            restartSync();
            finish();
        } else if (view == editButton) {
            openEditor();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(StringIds.activity_syncer_report);

        syncAgainButton = findViewById(ViewIds.sync_again_button);
        editButton = findViewById(ViewIds.edit_button);
        syncAgainButton.setOnClickListener(this);
        editButton.setOnClickListener(this);

        pager = (ViewPager) findViewById(ViewIds.pager);

        LoadingErrorView loadingErrorView = (LoadingErrorView) findViewById(ViewIds.loading_error_view);

        accountHelper = new AccountHelper(this);

        // An account name takes precedence over a schedule id when both extras are present.
        if (getIntent().hasExtra(EXTRA_ACCOUNT_NAME)) {
            account = findAccount(getIntent().getStringExtra(EXTRA_ACCOUNT_NAME));
        } else if (getIntent().hasExtra(EXTRA_SCHEDULE_ID)) {
            // If the first lookup throws, the same id is retried with getSchedule(id, false). A
            // failure to attach calendars is only logged, and the loaded schedule is kept.
            try {
                schedule = Database.getInstance(this).getSchedule(getIntent().getLongExtra(EXTRA_SCHEDULE_ID, 0L));

                try {
                    Schedule.attachCalendars(ListSorter.listOf(schedule), CalendarTools.loadAllCalendars(this));
                } catch (Exception e) {
                    LOG.error("Could not attach schedule to calendars…", e);
                }
            } catch (Exception e) {
                // Retry loading the schedule with the alternative lookup
                try {
                    schedule = Database.getInstance(this).getSchedule(getIntent().getLongExtra(EXTRA_SCHEDULE_ID, 0L), false);

                    try {
                        Schedule.attachCalendars(ListSorter.listOf(schedule), CalendarTools.loadAllCalendars(this));
                    } catch (Exception e2) {
                        LOG.error("Could not attach schedule to calendars…", e2);
                    }
                } catch (Exception e1) {
                    LOG.error("Could not load schedule from database…", e1);
                }
            }
        }

        // Neither an account nor a schedule could be resolved, so the user is sent back to the
        // launcher.
        if (account == null && schedule == null) {
            returnToStart();
            return;
        }

        // The notification is cancelled before any other branch, including the sync-again one.
        if (account != null)
            NotificationHelper.cancel(this, NotificationIds.forAccount(account));
        else
            NotificationHelper.cancel(this, NotificationIds.forSchedule(schedule));


        // A sync-again launch restarts and closes before any report or title is set up.
        if (getIntent().hasExtra(EXTRA_SYNC_AGAIN)) {
            if (getIntent().getBooleanExtra(EXTRA_SYNC_AGAIN, false)) {
                restartSync();
                finish();
                return;
            }
        }

        // With a data URI, the report loads in the background and fills the pager later. Otherwise
        // the adapter holds at most the exception page, and with no exception extra it has zero
        // pages.
        if (getIntent().hasExtra(EXTRA_DATA))
            new ReportLoadTask(this, loadingErrorView).start((Uri) getIntent().getExtras().getParcelable(EXTRA_DATA));
        else {
            reportAdapter = new ReportPagerAdapter(getSupportFragmentManager(), (Exception) getIntent().getSerializableExtra(EXTRA_EXCEPTION), null, null);
            pager.setAdapter(reportAdapter);
        }

        // The title is set right away, even while the report is still loading.
        updateTitle();
    }

    /**
     * The stored report is deleted when the activity is destroyed for good, so it can only be read
     * once; a configuration change keeps it for the recreated activity.
     */
    @Override
    protected void onDestroy() {
        if (getIntent().hasExtra(EXTRA_DATA) && !isChangingConfigurations()) {
            getContentResolver().delete((Uri) getIntent().getParcelableExtra(EXTRA_DATA), null, null);
        }

        super.onDestroy();
    }

    public Account getAccount() {
        return account;
    }

    /**
     * index is the position among calendar pages, not the pager position; with an overall error
     * page, pager page 2 maps to index 1.
     */
    public ErrorCollector.Collector getCollector(int index) {
        return (ErrorCollector.Collector) reportAdapter.collectors.get(index);
    }

    public Schedule getSchedule() {
        return schedule;
    }

    /**
     * Background loader for the serialized report. doInBackground reads it and onSuccess forwards
     * to onReportLoaded, which runs the base handling and fills the pager. Any error shows the
     * not-found toast and returns the user to the launcher.
     */
    private class ReportLoadTask extends DialogTask {
        protected ErrorCollector readReport(Uri collectorUri) throws IOException, ClassNotFoundException {
            ObjectInputStream objectInputStream = null;

            // The ownership check runs before any bytes are deserialized.
            if (!SyncerReportActivity.this.isOwnContentUri(collectorUri))
                throw new IOException("Report uri does not belong to this application: " + collectorUri);

            try {
                objectInputStream = new ObjectInputStream(SyncerReportActivity.this.getContentResolver().openInputStream(collectorUri));
                return (ErrorCollector) objectInputStream.readObject();

            } finally {
                IoUtils.closeQuietly(null);
                IoUtils.closeQuietly(objectInputStream);
            }
        }

        @Override
        protected Object doInBackground(Object input) throws IOException, ClassNotFoundException {
            return readReport((Uri) input);
        }
        protected void onReportLoaded(ErrorCollector collector) {
            super.onSuccess(collector);
            initCollectorFor(SyncerReportActivity.this, collector);
        }

        @Override
        protected void onError(Exception e) {
            finishWithError(SyncerReportActivity.this);
        }

        private ReportLoadTask(Activity base, LoadingErrorView loadingErrorView) {
            super(base, loadingErrorView);
        }

        @Override
        protected void onSuccess(Object input) {
            onReportLoaded((ErrorCollector) input);
        }
    }

    private class ReportPagerAdapter extends FragmentPagerAdapter {
        /**
         * pageCount is fixed in the constructor, so later trimming of statuses changes what a page
         * shows but not the number of pages.
         */
        private int pageCount = 0;
        private final Exception error;
        private final List calendars;
        private final List collectors;

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public int getItemPosition(Object object) {
            // -2 equals PagerAdapter.POSITION_NONE, so after notifyDataSetChanged every page is
            // recreated instead of reused.
            return -2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // With an overall error, page 0 is the general error and the remaining pages shift by
            // one. For example, an error plus two calendars gives three pages, and page 2 shows
            // calendars.get(1).
            if (error != null && position == 0)
                return getResources().getString(ResourceIds.report_general_error);

            if (error != null)
                position -= 1;

            return ((CalendarInfo) calendars.get(position)).getDisplayName();
        }

        @Override
        public Fragment getItem(int position) {
            if (error != null && position == 0) {
                return SyncResolutionFragment.createForException(error);
            }

            if (error != null) position -= 1;

            // The fragment receives the calendar index, which getCollector uses to find the
            // matching collector.
            return SyncResolutionFragment.createForCollector(position, (CalendarInfo) calendars.get(position));
        }

        private ReportPagerAdapter(androidx.fragment.app.FragmentManager fm, Exception error, List calendars, List collectors) {
            super(fm);

            if (error != null) pageCount++;
            if (calendars != null) pageCount += calendars.size();

            this.error = error;
            this.calendars = calendars;
            this.collectors = collectors;
        }
    }

    /**
     * These static helpers let the inner task reach the activity's private methods.
     */
    static void finishWithError(SyncerReportActivity base) {
        base.returnToStart();
    }

    static void initCollectorFor(SyncerReportActivity base, ErrorCollector collector) {
        base.initCollector(collector);
    }
}
