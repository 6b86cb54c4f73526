/*
 * Lists sync status entries in sections, showing a localized import, export or global-error label
 * and a resolution view for each entry. The labels are read once in the constructor. labelFor maps
 * an entry's status type to one of them and serves both the row header and the section name. Row
 * views are found in findViews through initHolder, then bindItem fills them before the base class
 * binds its own parts.
 */
package app.ui.adapters;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.google.common.collect.Multimap;

import app.res.ids.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import tk.beldavio.ical.processor.StatusObject;
import tk.beldavio.ical.views.sync.SyncResolutionView;

public class SyncStatusAdapter extends StatusAdapter
{

    /**
     * Label strings are resolved from Resources up front, so binding does no resource lookups.
     */
    private String importLabel;

    private String exportLabel;

    private String globalErrorLabel;

    private SyncResolutionView.ResolutionListener resolutionListener;

    public SyncStatusAdapter(Multimap items, Resources resources, boolean resolvable,
                             SyncResolutionView.ResolutionListener resolutionListener)
    {
        super(items, LayoutIds.sync_status_item, resolvable);

        this.importLabel = resources.getString(ResourceIds.sync_status_import);
        this.exportLabel = resources.getString(ResourceIds.sync_status_export);
        this.globalErrorLabel = resources.getString(ResourceIds.sync_status_global_exception);
        this.resolutionListener = resolutionListener;
    }

    @Override
    public void bindItem(StatusObject item, int section, StatusViewHolder viewHolder,
                         boolean hasSectionHeader)
    {
        // createHolder always returns a SyncStatusHolder, so this cast holds for holders made by
        // this adapter.
        SyncStatusHolder holder = (SyncStatusHolder) viewHolder;
        // The label shows only on a row that starts a section and is hidden otherwise, so a reused
        // row drops an old header.
        if (hasSectionHeader)
        {
            holder.getStatusText().setVisibility(View.VISIBLE);
            holder.getStatusText().setText(labelFor(item));
        }
        else
        {
            holder.getStatusText().setVisibility(View.GONE);
        }

        // Listener and status object are set on every bind, replacing whatever a reused view held
        // before.
        holder.getResolutionView().setResolutionListener(resolutionListener);
        holder.getResolutionView().setStatusObject(item);
        // The base class binds its own views after the subclass fields are set.
        super.bindItem(item, section, viewHolder, hasSectionHeader);
    }

    @Override
    public void findViews(View view, StatusViewHolder holder)
    {
        // Fills the subclass views first, then lets the base class find its own.
        SyncStatusHolder h = (SyncStatusHolder) holder;
        h.setStatusText((TextView) view.findViewById(ViewIds.sync_status_text));
        h.setResolutionView((SyncResolutionView) view.findViewById(ViewIds.sync_resolution_view));
        super.findViews(view, holder);
    }

    protected CharSequence labelFor(StatusObject item)
    {
        switch (item.getStatusType())
        {
            case IMPORT:
                return this.importLabel;
            case EXPORT:
                return this.exportLabel;
            case GLOBAL_EXCEPTION:
                return this.globalErrorLabel;
            // Status types other than the three listed get an empty label rather than null.
            default:
                return "";
        }
    }

    @Override
    public StatusViewHolder createHolder()
    {
        return new SyncStatusHolder();
    }

    @Override
    public void initHolder(View view, Object viewHolder)
    {
        findViews(view, (StatusViewHolder) viewHolder);
    }

    @Override
    public void bindSectionItem(Object item, int section, Object holder, boolean isSectionHeader)
    {
        bindItem((StatusObject) item, section, (StatusViewHolder) holder, isSectionHeader);
    }

    /**
     * Uses the same label as the row header, so section names and headers always match.
     */
    @Override
    protected CharSequence getSectionName(Object sectionObject)
    {
        return labelFor((StatusObject) sectionObject);
    }

    private class SyncStatusHolder extends StatusViewHolder
    {

        private TextView statusText;

        private SyncResolutionView resolutionView;

        public TextView getStatusText()
        {
            return statusText;
        }

        public SyncResolutionView getResolutionView()
        {
            return resolutionView;
        }

        public void setStatusText(TextView statusText)
        {
            this.statusText = statusText;
        }

        public void setResolutionView(SyncResolutionView resolutionView)
        {
            this.resolutionView = resolutionView;
        }
    }
}
