/*
 * Shows the statuses of a finished sync and lets the user resolve them, in one of two modes picked
 * by the fragment arguments: a collector id with calendar info (from createForCollector) or a
 * single exception (from createForException). onViewCreated turns the collector's global exception
 * and import/export listener events, or the lone exception, into StatusObjects, deduplicates them
 * and hands them to a SyncStatusAdapter. The adapter reports user choices through onResolution,
 * which runs the ResolutionTask. When an operation finishes, the task's callback removes that
 * status and refreshes the adapter through the shared statusObjects and adapter fields. The host
 * must be a SyncerReportActivity; permission and activity results are forwarded to the task.
 */
package tk.beldavio.ical.sync;

import android.accounts.Account;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.ui.adapters.SyncStatusAdapter;
import app.caldav.CalDavClient;
import app.ui.loading.LoadingErrorView;
import app.res.ids.LayoutIds;
import app.resources.ViewIds;
import app.support.DialogFactory;
import app.support.DuplicateFinder;

import tk.beldavio.android.deprecatedutils.views.SectionListView;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.StatusContent;
import tk.beldavio.ical.processor.StatusObject;
import tk.beldavio.ical.views.sync.SyncResolutionView;

/**
 * Fragment showing the result of a sync-operation. with this fragment the
 * user can try to resolve sync-conflicts.
 */
public class SyncResolutionFragment extends Fragment implements SyncResolutionView.ResolutionListener {
    /**
     * Adapter showing the resolved conflicts.
     */
    private SyncStatusAdapter adapter;

    /**
     * Task for resolving errors.
     */
    private ResolutionTask resolutionTask;

    /**
     * The schedule in which the sync happened.
     */
    private Schedule schedule;

    /**
     * The objects in the adapter.
     */
    private List statusObjects;

    /**
     * The account that was synced.
     */
    private Account account;

    /**
     * Fills the view with the statuses of the sync or of the exception.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Any failure during setup, including a host that is not a SyncerReportActivity, ends in
        // an exception dialog whose listener finishes the activity.
        try {
            account = getReportActivity().getAccount();
            schedule = getReportActivity().getSchedule();

            AndroidCalendar calendar = null;

            final boolean isException;

            // Only createForCollector puts "collectorId"; createForException puts only "exc", so
            // this key alone picks the mode.
            if (getArguments().containsKey("collectorId")) {
                // In exception mode calendar stays null and is passed to the ResolutionTask as
                // null.
                calendar = CalDavClient.getAndroidCalendar(getContext(), account,
                        (CalendarInfo) getArguments().getSerializable("calendarInfo"));

                statusObjects = collectStatuses(getReportActivity().getCollector(getArguments().getInt("collectorId")));
                isException = false;
            } else {
                statusObjects = exceptionStatuses((Exception) getArguments().getSerializable("exc"));
                isException = true;
            }

            // The task is created before the lists so that onResolution can use it; its callback
            // reads the statusObjects and adapter fields, not locals.
            resolutionTask = new ResolutionTask(
                    this, (LoadingErrorView) view.findViewById(ViewIds.resolution_loading), account, calendar, schedule) {
                @Override
                protected void onOperationDone(Pair
                                                    pair) {
                    final Activity activity = getActivity();

                    // If the report activity handles the result, the list is left untouched.
                    if (activity instanceof SyncerReportActivity &&
                            ((SyncerReportActivity) activity).handleIgnoredEmptyBodies(pair)) {
                        return;
                    }

                    // Drops the resolved status and refreshes the adapter with the unique
                    // remaining statusObjects.
                    if ((statusObjects != null) && (adapter != null)) {
                        // pair.second is the StatusObject that onResolution packed as
                        // Pair(operation, state).
                        statusObjects.remove(pair.second);
                        adapter.setItems(DuplicateFinder.deduplicateStatus(statusObjects).getUnique());
                    }
                }
            };

            ListView lview;

            // Collector mode uses the section list with a pinned header; exception mode uses the
            // plain list, and the unused list is hidden.
            if (!isException) {
                SectionListView lv = (SectionListView) view.findViewById(ViewIds.resolution_section_list);
                final View headerView = LayoutInflater.from(getActivity()).inflate(
                        LayoutIds.resolution_section_header, lv, false);

                lv.setPinnedHeaderView(headerView);
                lview = lv;
                view.findViewById(ViewIds.resolution_list).setVisibility(View.GONE);
            } else {
                lview = (ListView) view.findViewById(ViewIds.resolution_list);
                view.findViewById(ViewIds.resolution_section_list).setVisibility(View.GONE);
            }

            // Duplicates go to the adapter constructor and only the unique statuses become items;
            // the same split is repeated after every resolution.
            final DuplicateFinder.DedupResult result = DuplicateFinder.deduplicateStatus(statusObjects);

            adapter = new SyncStatusAdapter(
                    result.getDuplicates(), getResources(), isException, this);
            adapter.setItems(result.getUnique());

            lview.setAdapter(adapter);
        } catch (Exception e) {
            DialogFactory.showExceptionDialogWithListener(getActivity(), e, dialog -> finishActivity(dialog));
        }
    }

    private List collectStatuses(ErrorCollector.Collector c) {
        List events = new ArrayList();

        // The global exception status goes first, so it leads the list; a null exception adds
        // nothing.
        addExceptionStatus(events, c.getException());

        if (c.getImportListener() != null) {
            addListenerStatuses(CountingProcessListener.STATUSTYPE.IMPORT, events, c.getImportListener());
        }

        if (c.getExportListener() != null) {
            addListenerStatuses(CountingProcessListener.STATUSTYPE.EXPORT, events, c.getExportListener());
        }

        return events;
    }

    private List exceptionStatuses(Exception exc) {
        List events = new ArrayList();

        addExceptionStatus(events, exc);

        return events;
    }

    @Override
    public void onResolution(final StatusObject state, final ResolutionTask.OPERATION operation) {
        // BUY_PRO never reaches the task: the premium listener is called directly with a null
        // dialog and a no-op callback.
        if (operation == ResolutionTask.OPERATION.BUY_PRO) {
            getReportActivity().createPremiumListener((dialog, which) -> doNothing(dialog, which)).onClick(null, 0);
        } else {
            // The Pair order (operation, status) must match what onOperationDone reads as
            // pair.second.
            resolutionTask.execute(new Pair(operation, state));
        }
    }

    /**
     * Adds the main status depending on the occurred exception, so that the
     * user at least knows that something exceptional happened.
     */
    private void addExceptionStatus(List events, Exception e) {
        if (e != null) {
            // A null exception adds no status, so exception mode can give an empty list.
            final StatusObject so = new StatusObject(1, 0L,
                    new StatusContent(null), null, null, e
            );
            so.setStatusType(tk.beldavio.ical.processor.CountingProcessListener.STATUSTYPE.GLOBAL_EXCEPTION);
            events.add(so);
        }
    }

    /**
     * Adds the statuses of the given listener, marked with the given type.
     */
    private void addListenerStatuses(tk.beldavio.ical.processor.CountingProcessListener.STATUSTYPE type,
                                     List events, CountingProcessListener cpl) {
        // The listener's own StatusObjects are changed in place: their status type is overwritten
        // with the given type.
        final Iterator i = cpl.getEvents().iterator();

        while (i.hasNext()) {
            final StatusObject so = (StatusObject) i.next();
            so.setStatusType(type);
            events.add(so);
        }
    }

    private static void doNothing(DialogInterface dialog, int which) {
    }

    private SyncerReportActivity getReportActivity() {
        return (SyncerReportActivity) getActivity();
    }

    private void finishActivity(DialogInterface dialog) {
        getActivity().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.fragment_sync_resolution, container, false);
    }

    public static Fragment createForCollector(int collectorId, CalendarInfo info) {
        final Bundle args = new Bundle();
        args.putInt("collectorId", collectorId);
        args.putSerializable("calendarInfo", info);

        final Fragment f = new SyncResolutionFragment();
        f.setArguments(args);

        return f;
    }

    public static Fragment createForException(Exception exc) {
        final Bundle args = new Bundle();
        args.putSerializable("exc", exc);

        final Fragment f = new SyncResolutionFragment();
        f.setArguments(args);

        return f;
    }


    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Forwards to the task created in onViewCreated.
        resolutionTask.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request and result codes are passed on; the Intent data is dropped.
        resolutionTask.onActivityResult(requestCode, resultCode);
    }
}
