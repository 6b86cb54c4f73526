/*
 * Shows either the status results of a job or a set of calendar events as a deduplicated list,
 * with optional filtering of status entries. Data comes from a Job in the arguments, whose loaded
 * listener supplies the status components, or from static lists set through the public setters
 * before the view is created. onViewCreated reads the arguments, wires the buttons and starts
 * LoadEventsTask, whose onSuccess installs the adapter and the filters. The filter dialog and
 * FilterTask then narrow the shown status objects using the parallel filters and selection arrays.
 * onDestroy dismisses any open dialog and clears all static data.
 */
package tk.beldavio.ical.fragments.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.ui.adapters.ChildAwareAdapter;
import app.ui.adapters.EventListAdapter;
import app.ui.adapters.StatusAdapter;

import androidx.appcompat.app.AppCompatActivity;

import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.component.VEvent;

import app.resources.RawIds;
import app.resources.ResourceIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import app.support.DialogFactory;
import app.support.DuplicateFinder;

import app.calendar.task.DialogTask;

import tk.beldavio.ical.MainActivity;
import tk.beldavio.ical.TransparentEventDisplayActivity;
import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.ical.processor.ProcessListener.OPERATION;
import tk.beldavio.ical.processor.ProcessListener.STATE;
import tk.beldavio.ical.processor.StatusObject;

import ui.adapters.ListBackedAdapter;

import app.fragments.BaseCalendarFragment;

/**
 * Acts as its own item-click, button-click and event-selection listener; which of these get wired
 * depends on the filterable flag.
 */
public class EventDisplayFragment extends BaseCalendarFragment implements
        AdapterView.OnItemClickListener, View.OnClickListener, EventListAdapter.SelectionListener
{

    private static final Logger LOG = LoggerFactory.getLogger("tk.beldavio.ical.EventDisplayActivity");
    /**
     * Data shared by every instance through static fields. These are set before the fragment loads
     * or filled by LoadEventsTask, and all are reset to null in onDestroy.
     */
    private static List statusObjects;
    private static Multimap statusObjectsInfo;
    private static List vEvents;
    private static Multimap vEventsInfo;
    private static List components;
    private static ComponentList calendarComponents;
    private ListView listView;
    private Job job;
    /**
     * Parallel to filters: selection[i] is true when filters[i] is checked.
     */
    private boolean[] selection;
    private StatusFilter[] filters;
    private View footerView;
    /**
     * Last details dialog, kept so onDestroy can dismiss it.
     */
    private Dialog dialog;
    /**
     * Read from "extraFilterable". When true, the selection buttons are shown and tapping an item
     * does not open details.
     */
    private boolean filterable;

    /**
     * The "extraJob" key here is the one onViewCreated reads back.
     */
    public static Bundle createArguments(Job job)
    {
        Bundle args = new Bundle();
        args.putSerializable("extraJob", job);
        return args;
    }

    /**
     * Prefers the fragment's arguments and falls back to the host activity's intent extras, so the
     * same keys work either way. Returns null when neither is present.
     */
    private Bundle getArgumentsBundle()
    {
        if(getArguments() != null)
        {
            return getArguments();
        }

        Intent intent = getActivity().getIntent();
        if(intent != null && intent.getExtras() != null)
        {
            return intent.getExtras();
        }
        return null;
    }

    /**
     * Runs off the UI thread and returns the filter list (null for calendar events) paired with
     * the adapter. A null result means there was nothing to show.
     */
    private class LoadEventsTask extends DialogTask<Void, Pair<List, ListAdapter>>
    {
        private LoadEventsTask()
        {
            super(EventDisplayFragment.this, EventDisplayFragment.this.getContentView());
        }

        @Override
        protected Pair<List, ListAdapter> doInBackground(Void args) throws IOException,
                ClassNotFoundException
        {
            // Load our components
            if(job != null)
            {
                // If the listener loads, its events replace the static components. If it is null,
                // components keeps any value set earlier through a setter.
                CountingProcessListener listener = CountingProcessListener.load(getContext(),
                        job);
                if(listener != null)
                {
                    components = listener.getEvents();
                }
            }
            // Status components take precedence; calendarComponents is used only when components
            // is null.
            if(components != null)
            {

                DuplicateFinder.DedupResult result = DuplicateFinder
                        .deduplicateStatus(components);
                // The duplicates multimap is kept in a static field so showDetails can build a
                // one-item adapter with the same information.
                statusObjectsInfo = result.getDuplicates();
                statusObjects = result.getUnique();
                ChildAwareAdapter adapter = new StatusAdapter(statusObjectsInfo);
                adapter.setItems(statusObjects);

                // Builds one filter per distinct non-success state and one per distinct successful
                // operation, in order of first appearance. For example, items (SUCCESS, op A),
                // (state F), (SUCCESS, op A), (SUCCESS, op B) give filters [A, F, B]. As a result,
                // each status object matches exactly one filter.
                List<StatusFilter> filters = new LinkedList<StatusFilter>();
                Set<OPERATION> operations = new HashSet<ProcessListener.OPERATION>();
                Set<STATE> states = new HashSet<ProcessListener.STATE>();
                for(Object object : statusObjects)
                {
                    StatusObject statusObject = (StatusObject) object;
                    ProcessListener.OPERATION operation = statusObject.getOperation();
                    STATE state = statusObject.getState();
                    if(state != STATE.SUCCESS)
                    {
                        if(!states.contains(state))
                        {
                            states.add(state);
                            // A null state gets the label "-". Otherwise the label comes from the
                            // state and the direction of the first object seen with it.
                            String stateLabel = state == null ? "-" : getString(state.getStringRes(statusObject
                                    .getDirection()));
                            filters.add(new StateFilter(stateLabel, state));
                        }
                    }
                    else
                    {
                        if(!operations.contains(operation))
                        {
                            operations.add(operation);
                            filters.add(new OperationFilter(getString(operation.getStringRes(statusObject
                                    .getDirection())), operation));
                        }
                    }

                }
                return new Pair<List, ListAdapter>(filters, adapter);
            }
            else if(EventDisplayFragment.calendarComponents != null)
            {
                DuplicateFinder.DedupResult result = DuplicateFinder
                        .deduplicateEvents(calendarComponents);
                vEventsInfo = result.getDuplicates();
                vEvents = result.getUnique();
                EventListAdapter eventListAdapter = new EventListAdapter(vEventsInfo,
                        filterable, EventDisplayFragment.this);
                eventListAdapter.setItems(vEvents);
                return new Pair<List, ListAdapter>(null, eventListAdapter);
            }
            else
            {
                // Returning null makes onSuccess finish the host activity.
                LOG.error("Closing evendisplayactivity as there are no statusobjects and no vevents.");
                return null;
            }
        }

        @Override
        protected void onErrorWithResult(Exception e, Void args)
        {
            // Only a MainActivity host closes the fragment; other hosts keep it after the base
            // error handling.
            super.onErrorWithResult(e, args);
            // Close this fragment when loading failed.
            if(getActivity() instanceof MainActivity)
            {
                cancelFragment();
            }
        }

        @Override
        protected void onSuccess(Pair<List, ListAdapter> result)
        {
            super.onSuccess(result);
            if(result == null)
            {
                getActivity().finish();
                return;
            }

            // Only status data produces filters. For calendar events, filters and selection stay
            // unset, so neither the menu nor the footer can appear.
            if(result.first != null)
            {
                filters = (StatusFilter[]) result.first
                        .toArray(new StatusFilter[result.first.size()]);
                // Every filter starts checked, so the first view shows all status objects.
                selection = new boolean[result.first.size()];
                Arrays.fill(selection, true);

                // If we are not used as a summary screen, include the menu.
                if(!(getActivity() instanceof TransparentEventDisplayActivity))
                {
                    ((AppCompatActivity) getActivity())
                            .supportInvalidateOptionsMenu();
                }
                else
                {
                    // In the transparent summary host, the footer stands in for the menu as the
                    // way to open the filter dialog. Like the menu, it appears only with more than
                    // one filter.
                    if(statusObjects != null && filters != null && filters.length > 1)
                    {
                        footerView.setVisibility(View.VISIBLE);
                    }
                }
            }
            listView.setAdapter(result.second);

            // Only the non-filterable list opens details on tap.
            if(!filterable)
            {
                listView.setOnItemClickListener(EventDisplayFragment.this);
            }
        }
    }

    /**
     * Implements CharSequence by delegating to the label, so a filter reads as its label wherever
     * a CharSequence is expected, such as in the multi-choice dialog. Subclasses decide which
     * status objects match.
     */
    public abstract class StatusFilter implements CharSequence
    {
        private String label;

        private StatusFilter(String label)
        {
            this.label = label;
        }

        protected abstract boolean matches(StatusObject statusObject);

        @Override
        public char charAt(int index)
        {
            return label.charAt(index);
        }

        @Override
        public int length()
        {
            return label.length();
        }

        @Override
        public CharSequence subSequence(int start, int end)
        {
            return label.subSequence(start, end);
        }

        @Override
        public String toString()
        {
            return label;
        }
    }

    private class OperationFilter extends StatusFilter
    {
        private OPERATION operation;

        private OperationFilter(String label, OPERATION operation)
        {
            super(label);
            this.operation = operation;
        }

        @Override
        protected boolean matches(StatusObject statusObject)
        {
            // Requiring SUCCESS keeps this from overlapping a StateFilter, since StateFilters are
            // built only for non-success states.
            return statusObject.getState() == STATE.SUCCESS
                    && statusObject.getOperation() == operation;
        }
    }

    private class StateFilter extends StatusFilter
    {
        private STATE state;

        private StateFilter(String label, STATE state)
        {
            super(label);
            this.state = state;
        }

        @Override
        protected boolean matches(StatusObject statusObject)
        {
            // Matches by state alone; a null state matches a StateFilter built for null.
            return statusObject.getState() == state;
        }
    }

    /**
     * A status object carrying an exception opens the exception dialog instead. Any other item is
     * shown alone through a one-item adapter that reuses the shared duplicate information. Items
     * that are not StatusObject are cast to VEvent.
     */
    private void showDetails(Object item)
    {
        ChildAwareAdapter adapter;
        if(item instanceof StatusObject)
        {
            StatusObject statusObject = (StatusObject) item;
            if(statusObject.getContent() != null && statusObject.getContent().getException() != null)
            {
                DialogFactory.showExceptionDialog(getActivity(),
                        statusObject.getContent().getException());
                return;
            }
            else
            {
                adapter = new StatusAdapter(statusObjectsInfo, 0);
                adapter.setItems(Lists.newArrayList(statusObject));
            }
        }
        else
        {
            adapter = new EventListAdapter(vEventsInfo, 0, false, this);
            adapter.setItems(Lists.newArrayList((VEvent) item));
        }

        // Stored so onDestroy can dismiss it if the fragment goes away while it is open.
        dialog = DialogFactory.showListDialog(getContext(), adapter);
    }

    @Override
    protected String getTitle()
    {
        return getString(ResourceIds.G6);
    }

    @Override
    protected String getSubtitle()
    {
        return null;
    }

    /**
     * The flag is stored as a Serializable Boolean, which onViewCreated reads with getBoolean,
     * defaulting to false.
     */
    public static Bundle createInScheduleArgs(boolean isFilterable)
    {
        Bundle bundle = new Bundle();
        bundle.putSerializable("extraFilterable", isFilterable);
        return bundle;
    }

    /**
     * The dialog gets the live selection and a separate copy. Only the confirm callback replaces
     * selection with the copy and reruns FilterTask. The method needs filters and selection
     * already set by LoadEventsTask.
     */
    private void showFilterDialog()
    {
        final boolean[] copy = new boolean[selection.length];
        for(int i = 0; i < selection.length; i++)
        {
            copy[i] = selection[i];
        }
        DialogFactory.showMultiChoiceDialog(getContext(), filters, selection, copy,
                new android.content.DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        selection = copy;
                        new FilterTask().executeWith(statusObjects);
                    }
                });
    }

    /**
     * Recomputes the visible status objects off the UI thread and swaps them into the existing
     * adapter without recreating it.
     */
    private class FilterTask extends DialogTask<List, List>
    {
        private FilterTask()
        {
            super(EventDisplayFragment.this, EventDisplayFragment.this.getContentView());
        }

        @Override
        protected List doInBackground(List args)
        {
            return filterStatusObjects(args);
        }

        @Override
        protected void onSuccess(List result)
        {
            handleFilteredResult(result);
        }

        protected void handleFilteredResult(List result)
        {
            // The list adapter is cast to ListBackedAdapter before its items are replaced.
            super.onSuccess(result);
            ((ListBackedAdapter) listView.getAdapter()).setItems(result);
        }

        /**
         * Keeps each status object matched by at least one checked filter. For example, with
         * filters [A, F, B] and selection [true, false, true], successful items with operation A
         * or B stay and items in state F drop. With nothing checked, the result is empty.
         */
        protected List filterStatusObjects(List items)
        {

            List<StatusObject> filtered = Lists
                    .newArrayList(com.google.common.collect.Collections2.filter(statusObjects,
                            new com.google.common.base.Predicate<StatusObject>()
                            {
                                @Override
                                public boolean apply(StatusObject item)
                                {
                                    for(int i = 0; i < selection.length; i++)
                                    {
                                        if(selection[i])
                                        {
                                            if(filters[i].matches(item))
                                            {
                                                return true;
                                            }
                                        }
                                    }
                                    return false;
                                }
                            }));
            return filtered;
        }
    };

    /**
     * Writes "first/second" into the action bar subtitle; for example, sizes 3 and 12 give "3/12".
     * Nothing happens without a main activity or action bar.
     */
    private void updateCounts(List selection, List events)
    {
        if(getMainActivity() != null && getMainActivity().getSupportActionBar() != null)
        {
            getMainActivity().getSupportActionBar()
                    .setSubtitle(selection.size() + "/" + events.size());
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // The filter menu is added only outside the transparent host and only for status data with
        // more than one filter. onSuccess invalidates the menu so this runs again once filters
        // exist.
        if(!(getActivity() instanceof TransparentEventDisplayActivity))
        {
            if(statusObjects != null && filters != null && filters.length > 1)
            {
                inflater.inflate(RawIds.b, menu);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                    Bundle savedInstanceState)
    {
        // The layout depends on the host activity.
        if(getActivity() instanceof TransparentEventDisplayActivity)
        {
            return inflater.inflate(StringIds.I, container, false);
        }
        else
        {
            return inflater.inflate(StringIds.H, container, false);
        }
    }

    /**
     * Clears every static list after dismissing any open dialog, so data never carries into the
     * next instance. The setters must supply it again before the next display.
     */
    @Override
    public void onDestroy()
    {
        if(dialog != null)
        {
            dialog.dismiss();
        }

        super.onDestroy();

        statusObjects = null;
        vEvents = null;
        vEventsInfo = null;
        statusObjectsInfo = null;
        components = null;
        calendarComponents = null;
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == ViewIds.Q4)
        {
            showFilterDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        listView = (ListView) view.findViewById(ViewIds.H1);
        View clearButton = view.findViewById(ViewIds.E1);
        footerView = view.findViewById(ViewIds.G1);
        // The footer starts hidden; onSuccess shows it only in the transparent host.
        footerView.setVisibility(View.GONE);
        footerView
                .setOnClickListener(new android.view.View.OnClickListener()
                {

                    @Override
                    public void onClick(View view)
                    {
                        showFilterDialog();
                    }
                });
        Bundle args = getArgumentsBundle();

        if(args != null)
        {
            if(args.containsKey("extraJob"))
            {
                job = (Job) args.getSerializable("extraJob");
            }

            // A missing key leaves filterable false.
            filterable = args.getBoolean("extraFilterable", false);
        }
        // Without filterable mode, the clear button and both selection buttons are hidden. In
        // filterable mode, I1 restores and F1 clears the adapter's selection, while clearButton
        // returns the selected ids through onClick.
        if(!filterable)
        {
            clearButton.setVisibility(View.GONE);
            view.findViewById(ViewIds.I1).setVisibility(
                    View.GONE);
            view.findViewById(ViewIds.F1).setVisibility(
                    View.GONE);
        }
        else
        {
            clearButton.setOnClickListener(this);
            view.findViewById(
                    ViewIds.I1).setOnClickListener(
                    new View.OnClickListener()
                    {

                        @Override
                        public void onClick(View v)
                        {
                            EventListAdapter adapter = (EventListAdapter) listView.getAdapter();
                            adapter.restoreSelection();
                        }

                    });
            view.findViewById(ViewIds.F1).setOnClickListener(
                    new View.OnClickListener()
                    {

                        @Override
                        public void onClick(View v)
                        {
                            EventListAdapter adapter = (EventListAdapter) listView.getAdapter();
                            adapter.clearSelection();
                        }
                    });
        }
        // Loading starts after the arguments are read, because doInBackground uses job and
        // filterable.
        new LoadEventsTask().execute();
    }

    @Override
    public void onSelectionChanged(List selection, final List deselection, final List events)
    {
        // The action bar is touched only on the main thread, either directly or through
        // runOnUiThread. Deselection is passed as the first count, so the subtitle shows
        // deselected over all events, e.g. "2/10".
        if(Looper.getMainLooper().getThread() == Thread.currentThread())
        {
            updateCounts(deselection, events);
        }
        else
        {
            getMainActivity().runOnUiThread(
                    new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            updateCounts(deselection, events);
                        }
                    });
        }
    }

    @Override
    public void onClick(View v)
    {
        // Puts the adapter's selected ids under the "selection" extra and passes the intent to
        // finishWithResult.
        Intent intent = new Intent();
        intent.putExtra("selection", ((EventListAdapter) listView.getAdapter())
                .getSelectedIds());
        finishWithResult(intent);
    };

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position,
                            long id)
    {
        Object item = adapterView.getItemAtPosition(position);
        showDetails(item);
    }

    /**
     * The static methods below let classes in this package read and replace instance fields and
     * the shared static data.
     */
    static View getFooterView(EventDisplayFragment eventDisplayFragment) {
        return eventDisplayFragment.footerView;
    }

    static boolean[] getSelection(EventDisplayFragment eventDisplayFragment) {
        return eventDisplayFragment.selection;
    }

    static StatusFilter[] getFilters(EventDisplayFragment eventDisplayFragment) {
        return eventDisplayFragment.filters;
    }

    static boolean isFilterable(EventDisplayFragment eventDisplayFragment) {
        return eventDisplayFragment.filterable;
    }

    static Job getJob(EventDisplayFragment eventDisplayFragment) {
        return eventDisplayFragment.job;
    }

    static ListView getListView(EventDisplayFragment eventDisplayFragment) {
        return eventDisplayFragment.listView;
    }

    static void setSelection(EventDisplayFragment eventDisplayFragment, boolean[] selection) {
        eventDisplayFragment.selection = selection;
    }

    static void setFilters(EventDisplayFragment eventDisplayFragment, StatusFilter[] filter) {
        eventDisplayFragment.filters = filter;
    }

    static void onFilterButtonClick(EventDisplayFragment eventDisplayFragment) {
        eventDisplayFragment.showFilterDialog();
    }

    static void updateCountsOnUi(EventDisplayFragment eventDisplayFragment, List arrayList, List objects) {
        eventDisplayFragment.updateCounts(arrayList, objects);
    }

    static Multimap getVEventsInfo() {
        return vEventsInfo;
    }

    static List getVEvents() {
        return vEvents;
    }

    static ComponentList getCalendarComponents() {
        return calendarComponents;
    }

    static List getComponents() {
        return components;
    }

    static Multimap getStatusObjectsInfo() {
        return statusObjectsInfo;
    }

    static List getStatusObjects() {
        return statusObjects;
    }

    static void setVEventsInfo(Multimap stackedResultLists) {
        EventDisplayFragment.vEventsInfo = stackedResultLists;
    }

    static void setVEvents(List arrayList) {
        EventDisplayFragment.vEvents = arrayList;
    }

    static Logger getLog() {
        return LOG;
    }

    static void setComponents(List components) {
        EventDisplayFragment.components = components;
    }

    static void setStatusObjectsInfo(Multimap stackedResultListResult) {
        EventDisplayFragment.statusObjectsInfo = stackedResultListResult;
    }

    static void setStatusObjects(List arrayList) {
        EventDisplayFragment.statusObjects = arrayList;
    }

    /**
     * A setter or a job in the arguments must supply data before the view is created; otherwise
     * LoadEventsTask returns null and the host activity finishes. setComponentsList writes the
     * same field as setComponents.
     */
    public static void setCalendarComponents(ComponentList components) {
        EventDisplayFragment.calendarComponents = components;
    }

    public static void setComponentsList(List components) {
        EventDisplayFragment.components = components;
    }
}
