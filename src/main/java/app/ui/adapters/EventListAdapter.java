/*
 * Shows calendar events in a list, one row per event, with printed details, alarm and attendee
 * counts and, when the adapter is selectable, a checkbox per row. Recurrence children that the
 * base adapter holds under an event's hash are listed in that event's description, and they are
 * selected or deselected together with it. setItems seeds four lists: selected, pending, original,
 * and a snapshot of the starting selection. Checkbox changes edit the selected and pending lists
 * and report all three working lists to the SelectionListener. Rows go through createHolder, then
 * initHolder once per view, then bindItem on each bind.
 */
package app.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.common.collect.Multimap;

import app.res.ids.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.support.HtmlUtils;
import app.support.VEventTools;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import util.KeyboardUtils;

import net.fortuna.ical4j.model.component.VEvent;

import tk.beldavio.ical.model.models.printers.CEventPrinter;
import tk.beldavio.ical.model.models.printers.PrettyPrinter;
import tk.beldavio.ical.model.models.printers.VEventPrinter;

public class EventListAdapter extends ChildAwareAdapter
    implements CompoundButton.OnCheckedChangeListener, View.OnClickListener
{

    /**
     * Both printers are built lazily on the first initHolder, because they need a Context's
     * resources and the constructor does not receive a Context.
     */
    protected CEventPrinter cEventPrinter;

    protected VEventPrinter vEventPrinter;

    /**
     * Taken from the same Context so appendRecurrences can look up its heading string; it is null
     * until ensurePrinters has run.
     */
    protected Resources resources;

    /**
     * Passed to both printers. The short constructor uses 50, and a value of 0 also makes each
     * row's description text selectable in initHolder.
     */
    private int maxLength;

    private boolean selectable;

    /**
     * Only used in selectable mode, because onCheckedChanged is attached and notifyDataSetChanged
     * reports only when selectable is true.
     */
    private SelectionListener selectionListener;

    /**
     * Events whose boxes are checked, plus the recurrence children added alongside each checked
     * parent; getSelectedIds hashes this list.
     */
    private List<VEvent> selectedEvents = new ArrayList<VEvent>();

    /**
     * Checked top-level events only; unlike selectedEvents, this list never receives recurrence
     * children.
     */
    private List<VEvent> pendingEvents = new ArrayList<VEvent>();

    /**
     * Snapshot of selectedEvents taken right after setItems, parents plus children, which
     * restoreSelection copies back.
     */
    private List<VEvent> allEvents = new ArrayList<VEvent>();

    /**
     * Top-level items from the last setItems call; restoreSelection copies it into pendingEvents,
     * and clearSelection leaves it untouched.
     */
    private List<VEvent> originalEvents = new ArrayList<VEvent>();

    public EventListAdapter(Multimap items, boolean selectable, SelectionListener selectionListener)
    {
        this(items, 50, selectable, selectionListener);
    }

    public EventListAdapter(Multimap items, int maxLength, boolean selectable, SelectionListener selectionListener)
    {
        super(items, LayoutIds.event_item, true);
        this.maxLength = maxLength;
        this.selectable = selectable;
        this.selectionListener = selectionListener;
    }

    /**
     * Returns early once cEventPrinter exists, so the printers and resources are built for the
     * first holder only and reused for every later row.
     */
    private void ensurePrinters(Context context)
    {
        if (cEventPrinter != null)
        {
            return;
        }

        this.resources = context.getResources();
        cEventPrinter = new CEventPrinter(maxLength, context.getResources());
        vEventPrinter = new VEventPrinter(maxLength, context.getResources());
    }

    /**
     * Shows the alarm count as a badge and hides it with GONE when there are no alarms or
     * getAlarms returns null, so a reused row never keeps an old count.
     */
    private void bindAlarmCount(VEvent item, EventViewHolder holder)
    {
        if (item.getAlarms() != null && item.getAlarms().size() > 0)
        {
            holder.alarmCountView.setText(Integer.toString(item.getAlarms().size()));
            holder.alarmCountView.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.alarmCountView.setVisibility(View.GONE);
        }
    }

    /**
     * Counts ATTENDEE properties in the same way: an event with three attendees shows 3, and one
     * with none hides the view.
     */
    private void bindAttendeeCount(VEvent item, EventViewHolder holder)
    {
        AbstractCollection list = item.getProperties("ATTENDEE");
        if (list != null && list.size() > 0)
        {
            holder.attendeeCountView.setText(Integer.toString(list.size()));
            holder.attendeeCountView.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.attendeeCountView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds HTML from the printer's text for the event. If the base adapter holds children under
     * this row's cached hash, it adds a recurrence line, and the result goes through
     * HtmlUtils.fromHtml before display.
     */
    private void bindDescription(int position, VEvent item, EventViewHolder holder)
    {
        StringBuilder description = new StringBuilder();

        vEventPrinter.append(description, item);

        int hash = getCachedHash(position, item);
        if(hasItems(hash))
        {
            Collection recurrences = getItems(hash);
            if (recurrences != null && recurrences.size() > 0)
            {
                appendRecurrences(recurrences, description);
            }
        }

        holder.descriptionView.setText(HtmlUtils.fromHtml(description.toString()));
    }

    /**
     * Appends a bold heading, then one entry per child: recurrence id, an arrow entity, start time
     * and, when an end exists, a dash and the end time, each printed in local time.
     */
    private void appendRecurrences(Collection recurrences, StringBuilder description)
    {
        description.append("<br><b>");
        description.append(resources.getString(ResourceIds.event_recurrences));
        description.append("</b> ");

        // first is cleared only after an entry has succeeded, so a skipped child never leaves a
        // leading or doubled ", " separator.
        boolean first = true;
        for (VEvent event : (Collection<VEvent>) recurrences)
        {
            try
            {
                // Each entry is built in its own buffer and appended only once all its dates have
                // printed, so a failure part-way adds nothing to the description.
                StringBuilder entry = new StringBuilder();
                entry.append(
                    PrettyPrinter.printDateToLocalTime(
                        VEventTools.getDateMillis(event.getRecurrenceId())));
                entry.append("&#8594;");
                entry.append(
                    PrettyPrinter.printDateToLocalTime(
                        VEventTools.getDateMillis(event.getStartDate())));
                if (event.getEndDate() != null)
                {
                    entry.append("-");
                    entry.append(
                        PrettyPrinter.printDateToLocalTime(
                            VEventTools.getDateMillis(event.getEndDate())));
                }

                if (!first)
                {
                    description.append(", ");
                }
                else
                {
                    first = false;
                }
                description.append(entry);
            }
            catch (Exception e)
            {
                // entries whose dates cannot be printed are skipped
            }

        }
    }

    /**
     * Runs once per new row view: it makes sure the printers exist, caches the child views in the
     * holder, and wires selection only when selectable.
     */
    public void initHolder(View view, EventViewHolder holder)
    {
        ensurePrinters(view.getContext());

        holder.descriptionView = (TextView) view.findViewById(ViewIds.event_description);
        holder.alarmCountView = (TextView) view.findViewById(ViewIds.event_alarm_count);
        holder.attendeeCountView = (TextView) view.findViewById(ViewIds.event_attendee_count);
        holder.setCheckBox((CheckBox) view.findViewById(ViewIds.event_checkbox));
        holder.setCheckBoxContainer(view.findViewById(ViewIds.event_checkbox_container));
        if (selectable)
        {
            holder.getCheckBox().setOnCheckedChangeListener(this);
            // The container carries the holder as its tag so onClick can reach the matching
            // checkbox.
            holder.getCheckBoxContainer().setTag(holder);
            holder.getCheckBoxContainer().setOnClickListener(this);
        }
        else
        {
            // Non-selectable lists hide the checkbox, and the container gets no click listener.
            holder.getCheckBox().setVisibility(View.GONE);
        }

        if (maxLength == 0)
        {
            holder.descriptionView.setTextIsSelectable(true);
        }
    }

    /**
     * Undoes changes made since setItems: selected becomes the allEvents snapshot (parents and
     * children) and pending becomes the original top-level list. notifyDataSetChanged then reports
     * the lists and redraws the boxes.
     */
    public void restoreSelection()
    {
        this.selectedEvents.clear();
        this.pendingEvents.clear();
        this.selectedEvents.addAll(allEvents);
        this.pendingEvents.addAll(originalEvents);
        notifyDataSetChanged();
    }

    @Override
    public void setItems(List items)
    {
        super.setItems(items);

        // Top-level items go into selected, pending and original. Recurrence children are added
        // only to selected, and selected is then snapshotted into allEvents. These lists are
        // cleared before they are filled again.
        if (selectable)
        {
            selectedEvents.clear();
            pendingEvents.clear();
            originalEvents.clear();
            allEvents.clear();
            selectedEvents.addAll(items);
            pendingEvents.addAll(items);
            originalEvents.addAll(items);
            List<VEvent> recurrences = new ArrayList<VEvent>();
            // Children are gathered into a separate list because adding to selectedEvents while
            // iterating it would throw ConcurrentModificationException.
            for (VEvent event : selectedEvents)
            {
                int hash = VEventTools.hashEventProperties(event);
                if (hasItems(hash))
                {
                    for (VEvent recurrence : (Collection<VEvent>) getItems(hash))
                    {
                        recurrences.add(recurrence);
                    }
                }
            }

            if (recurrences.size() > 0)
            {
                selectedEvents.addAll(recurrences);
            }
            allEvents.addAll(selectedEvents);
        }
    }

    @Override
    public void notifyDataSetChanged()
    {
        // Reports the current lists before the rows are redrawn; non-selectable adapters skip
        // this.
        if (selectable)
        {
            selectionListener.onSelectionChanged(selectedEvents, pendingEvents, originalEvents);
        }
        super.notifyDataSetChanged();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
    {
        // bindItem stored the event as the checkbox tag, so this finds the row's event even in a
        // reused view.
        VEvent item = (VEvent) compoundButton.getTag();
        int hash = VEventTools.hashEventProperties(item);
        Collection children = null;
        if (hasItems(hash))
        {
            children = getItems(hash);
        }

        // Checking adds the parent to selected and pending and its children to selected only,
        // which mirrors how setItems seeded the lists.
        if (checked && !KeyboardUtils.containsItem(selectedEvents, item))
        {
            selectedEvents.add(item);
            pendingEvents.add(item);

            if (children != null)
            {
                for (VEvent child : (Collection<VEvent>) children)
                {
                    selectedEvents.add(child);
                }
            }
        }
        else
        {
            // Otherwise the parent is removed from both lists and each child from selectedEvents.
            KeyboardUtils.removeItem(item, selectedEvents);
            KeyboardUtils.removeItem(item, pendingEvents);

            if (children != null)
            {
                for (VEvent child : (Collection<VEvent>) children)
                {
                    KeyboardUtils.removeItem(child, selectedEvents);
                }
            }
        }
        // The listener is called directly rather than through notifyDataSetChanged, so the rows
        // are not rebound after every toggle.
        selectionListener.onSelectionChanged(selectedEvents, pendingEvents, originalEvents);
    }

    @Override
    public void onClick(View view)
    {
        // The tag is the holder set in initHolder. Toggling the box here fires onCheckedChanged
        // through the listener bindItem attached, so tapping the container acts like tapping the
        // box.
        EventViewHolder holder = (EventViewHolder) view.getTag();
        holder.getCheckBox().setChecked(!holder.getCheckBox().isChecked());
    }

    /**
     * Empties selected and pending but keeps originalEvents and allEvents, so restoreSelection can
     * bring the starting selection back later.
     */
    public void clearSelection()
    {
        this.selectedEvents.clear();
        this.pendingEvents.clear();
        notifyDataSetChanged();
    }

    public void bindItem(VEvent item, int position, EventViewHolder holder, boolean hasSectionHeader)
    {
        bindDescription(position, item, holder);
        bindAttendeeCount(item, holder);
        bindAlarmCount(item, holder);

        if (selectable)
        {
            holder.getCheckBox().setTag(item);
            // The listener is detached while the reused box takes this event's state, because
            // setChecked would otherwise call onCheckedChanged and change the selection during
            // binding.
            holder.getCheckBox().setOnCheckedChangeListener(null);
            holder.getCheckBox().setChecked(KeyboardUtils.containsItem(selectedEvents, item));
            holder.getCheckBox().setOnCheckedChangeListener(this);
        }
    }

    /**
     * Per-row view cache filled in initHolder and read in bindItem and onClick.
     */
    public class EventViewHolder
    {

        protected TextView descriptionView;

        protected TextView alarmCountView;

        protected TextView attendeeCountView;

        private CheckBox checkBox;

        private View checkBoxContainer;

        public CheckBox getCheckBox()
        {
            return checkBox;
        }

        public View getCheckBoxContainer()
        {
            return checkBoxContainer;
        }

        public void setCheckBox(CheckBox checkBox)
        {
            this.checkBox = checkBox;
        }

        public void setCheckBoxContainer(View checkBoxContainer)
        {
            this.checkBoxContainer = checkBoxContainer;
        }
    }

    /**
     * Returns the property hash of each selected event, children included, in list order; the
     * array length equals selectedEvents.size().
     */
    public int[] getSelectedIds()
    {
        int[] ids = new int[this.selectedEvents.size()];
        int i = 0;
        for (VEvent event : this.selectedEvents)
        {
            ids[i++] = VEventTools.hashEventProperties(event);
        }
        return ids;
    }

    public interface SelectionListener
    {

        void onSelectionChanged(List<VEvent> selectedEvents, List<VEvent> pendingEvents,
                                List<VEvent> originalEvents);
    }

    /**
     * Untyped entry point from the base adapter; it casts and forwards to the typed overload.
     */
    @Override
    public void initHolder(View view, Object holder)
    {
        initHolder(view, (EventViewHolder) holder);
    }

    @Override
    public void bindSectionItem(Object item, int position, Object holder, boolean hasSectionHeader)
    {
        bindItem((VEvent) item, position, (EventViewHolder) holder, hasSectionHeader);
    }

    /**
     * Uses hashEventProperties, the same value this class uses for child lookup and for
     * getSelectedIds.
     */
    @Override
    protected int computeHash(Object item)
    {
        return getEventId((VEvent) item);
    }

    protected int getEventId(VEvent item)
    {
        return VEventTools.hashEventProperties(item);
    }

    @Override
    public EventViewHolder createHolder()
    {
        return new EventViewHolder();
    }
}
