/*
 * Shows WLAN entries in sections, one custom row view per network, each with a checked state and a
 * filter listener. The four-list setItems rebuilds lookup sets from favorites in range, favorites,
 * and non-favorites in range, then hands the full list to the base adapter. Section headers and
 * section names both come from getHeaderLabel, which picks a label by set membership.
 */
package app.ui.adapters;

import android.content.Context;
import android.view.View;

import app.res.ids.LayoutIds;
import app.resources.ResourceIds;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tk.beldavio.ical.model.WlanItem;
import tk.beldavio.ical.views.network.WlantListItem;

import ui.adapters.SectionIndexAdapter;

public class WlanListAdapter extends SectionIndexAdapter
{

    /**
     * Membership sets replaced as a whole by setItems; lookups depend on WlanItem's equals and
     * hashCode.
     */
    private Set<WlanItem> highlightedItems = new HashSet<WlanItem>();

    /**
     * Favorites; any item in this set is bound with its checked flag set.
     */
    private Set<WlanItem> checkedItems = new HashSet<WlanItem>();

    private Set<WlanItem> secondaryItems = new HashSet<WlanItem>();

    private final String selectedHeaderText;

    private final String otherHeaderText;

    private final String defaultHeaderText;

    /**
     * Null until setFilterItemListener is called. It is handed to each row on bind, so setting it
     * later only reaches rows bound afterwards.
     */
    private WlantListItem.FilterItemListener filterItemListener;

    public WlanListAdapter(Context context)
    {
        super(LayoutIds.wlan_item);
        this.selectedHeaderText = context.getString(ResourceIds.wlan_header_selected);
        this.otherHeaderText = context.getString(ResourceIds.wlan_header_other);
        this.defaultHeaderText = context.getString(ResourceIds.wlan_header_default);
    }

    public void bindItem(WlanItem item, int position, WlanViewHolder holder,
                         boolean hasSectionHeader)
    {
        // Header visibility follows hasSectionHeader, so reused rows drop an old header.
        holder.getWlanItemView().getHeader().setVisibility(hasSectionHeader ? View.VISIBLE : View.GONE);
        if (hasSectionHeader)
        {
            holder.getWlanItemView().getHeader().setText(getHeaderLabel(item));
        }
        holder.getWlanItemView().bind(item, checkedItems.contains(item), false);
        holder.getWlanItemView().setFilterItemListener(this.filterItemListener);
    }

    /**
     * Checks highlighted items first, then secondary ones: an item in both sets gets the selected
     * header, and an item in neither gets the default.
     */
    protected CharSequence getHeaderLabel(WlanItem w)
    {
        if (highlightedItems.contains(w))
        {
            return selectedHeaderText;
        }
        if (secondaryItems.contains(w))
        {
            return otherHeaderText;
        }
        return defaultHeaderText;
    }

    public void setItems(List<WlanItem> favoriteWlansInRange, List<WlanItem> favoriteWlans,
                         List<WlanItem> nonFavoriteWlansInRange, List<WlanItem> wlans)
    {
        // Fresh copies are made before the base setItems call, so binding reads the new sets, and
        // later edits to the caller's lists do not reach them.
        this.highlightedItems = new HashSet<WlanItem>(favoriteWlansInRange);
        this.checkedItems = new HashSet<WlanItem>(favoriteWlans);
        this.secondaryItems = new HashSet<WlanItem>(nonFavoriteWlansInRange);
        this.setItems(wlans);
    }

    @Override
    public void initHolder(View view, Object viewHolder)
    {
        initHolder(view, (WlanViewHolder)viewHolder);
    }

    @Override
    public void bindSectionItem(Object item, int position, Object holder, boolean hasSectionHeader)
    {
        bindItem((WlanItem) item, position, (WlanViewHolder) holder, hasSectionHeader);
    }

    @Override
    protected CharSequence getSectionName(Object sectionObject)
    {
        return getHeaderLabel((WlanItem) sectionObject);
    }

    @Override
    public WlanViewHolder createHolder()
    {
        return new WlanViewHolder();
    }

    static class WlanViewHolder
    {

        private WlantListItem wlanItemView;

        public WlantListItem getWlanItemView()
        {
            return wlanItemView;
        }

        public void setWlanItemView(WlantListItem wlanItemView)
        {
            this.wlanItemView = wlanItemView;
        }

    }

    /**
     * The row layout's root is the WlantListItem itself, so the holder keeps the view cast
     * directly.
     */
    public void initHolder(View view, WlanViewHolder holder)
    {
        holder.setWlanItemView((WlantListItem) view);
    }

    public void setFilterItemListener(WlantListItem.FilterItemListener filterItemListener)
    {
        this.filterItemListener = filterItemListener;
    }
}
