/*
 * Binds CalDAV provider entries to rows inflated from provider_list_item, with one view holder per
 * row. There are two click paths: a tap on the whole row goes to the listener given to the
 * constructor, while a tap on the link view is handled here and opens the provider's homepage
 * through AppSettingsIntents.openUrl. Both views carry the provider as their tag, so either
 * handler can find it.
 */
package app.ui.adapters;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import tk.beldavio.icalimportexport.generic.R;
import intents.AppSettingsIntents;
import tk.beldavio.ical.model.CalDAVProvider;
import ui.adapters.LayoutInflatingAdapter;

public class ProviderListAdapter extends LayoutInflatingAdapter implements View.OnClickListener {

    /**
     * Receives row taps and can read the provider from the row view's tag, set in bindProvider.
     */
    private View.OnClickListener itemClickListener;

    public ProviderListAdapter(final View.OnClickListener onClickListener) {
        super(R.layout.provider_list_item);
        this.itemClickListener = onClickListener;
    }

    /**
     * Resets the row and link tags on every bind, because a reused row may now show a different
     * provider. The link and homepage text are visible only when the homepage is non-empty, so the
     * link can be tapped only for providers that have one.
     */
    public void bindProvider(
            final CalDAVProvider provider, final int position, final ProviderHolder providerHolder) {
        ProviderHolder.getRowView(providerHolder).setTag(provider);
        ProviderHolder.getLinkView(providerHolder).setTag(provider);
        ProviderHolder.getNameView(providerHolder).setText(provider.getName());
        if (TextUtils.isEmpty(provider.getHomepage())) {
            ProviderHolder.getLinkView(providerHolder).setVisibility(View.GONE);
            ProviderHolder.getHomepageView(providerHolder).setVisibility(View.GONE);
        } else {
            ProviderHolder.getLinkView(providerHolder).setVisibility(View.VISIBLE);
            ProviderHolder.getHomepageView(providerHolder).setVisibility(View.VISIBLE);
            ProviderHolder.getHomepageView(providerHolder).setText(provider.getHomepage());
        }
    }

    /**
     * Only the link view has this listener, set in initProviderViews; its tag holds the provider.
     */
    @Override
    public void onClick(final View v) {
        final CalDAVProvider provider = (CalDAVProvider) v.getTag();
        AppSettingsIntents.openUrl(v.getContext(), provider.getHomepage());
    }

    /**
     * Runs once per inflated row, so listeners are attached once here instead of on every bind.
     */
    public void initProviderViews(final View providerView, final ProviderHolder holder) {
        ProviderHolder.setRowView(holder, providerView.findViewById(R.id.providerRow));
        ProviderHolder.setNameView(holder, (TextView) providerView.findViewById(R.id.providerName));
        ProviderHolder.setHomepageView(holder, (TextView) providerView.findViewById(R.id.providerHomepage));
        ProviderHolder.setLinkView(holder, providerView.findViewById(R.id.providerLink));
        ProviderHolder.getLinkView(holder).setOnClickListener(this);
        ProviderHolder.getRowView(holder).setOnClickListener(this.itemClickListener);
    }

    @Override
    public void bindView(final Object o, final int position, final Object holder) {
        this.bindProvider((CalDAVProvider) o, position, (ProviderHolder) holder);
    }

    @Override
    public void initHolder(final View convertView, final Object holder) {
        this.initProviderViews(convertView, (ProviderHolder) holder);
    }

    @Override
    public ProviderHolder createHolder() {
        return new ProviderHolder();
    }

    /**
     * View cache for one provider row, filled by initProviderViews and read by bindProvider.
     */
    class ProviderHolder {
        private TextView nameView;
        private TextView homepageView;
        private View linkView;
        private View rowView;

        static View getRowView(ProviderHolder holder) {
            return holder.rowView;
        }

        static TextView getNameView(ProviderHolder holder) {
            return holder.nameView;
        }

        static View getLinkView(ProviderHolder holder) {
            return holder.linkView;
        }

        static TextView getHomepageView(ProviderHolder holder) {
            return holder.homepageView;
        }

        static void setRowView(ProviderHolder holder, View view) {
            holder.rowView = view;
        }

        static void setNameView(ProviderHolder holder, TextView view) {
            holder.nameView = view;
        }

        static void setLinkView(ProviderHolder holder, View view) {
            holder.linkView = view;
        }

        static void setHomepageView(ProviderHolder holder, TextView view) {
            holder.homepageView = view;
        }
    }
}
