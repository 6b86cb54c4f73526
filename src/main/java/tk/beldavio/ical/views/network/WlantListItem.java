/*
 * One row of the pinned-network list: it shows a network's name, with or without its BSSID, an
 * icon that either adds or removes, and a name-only checkbox. bind sets the row's WlanItem and
 * what is visible, and setFilterItemListener routes icon clicks and checkbox changes to the owning
 * widget. A row that was never bound has a null item, so its icon asks for an add instead of a
 * removal.
 */
package tk.beldavio.ical.views.network;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.resources.DrawableIds;
import app.resources.ResourceIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.support.HtmlUtils;

import tk.beldavio.ical.model.WlanItem;

public class WlantListItem extends LinearLayout {
    private TextView nameView;
    private CheckBox nameOnlyCheckBox;
    private TextView header;
    private WlanItem item;
    private ImageView iconView;


    public WlantListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initViews();
    }


    private void initViews() {
        LayoutInflater.from(this.getContext()).inflate(StringIds.view_wlan_item, this);
        this.nameView = this.findViewById(ViewIds.wlan_item_name);
        this.iconView = this.findViewById(ViewIds.wlan_item_icon);
        this.header = this.findViewById(ViewIds.wlan_item_header);
        this.nameOnlyCheckBox = this.findViewById(ViewIds.wlan_item_name_only);
        // Rows share view ids, so saved state is turned off to keep a state restore from
        // overwriting the value bind sets.
        this.nameOnlyCheckBox.setSaveEnabled(false);
        this.nameOnlyCheckBox.setVisibility(GONE);
        this.header.setVisibility(GONE);
    }

    /**
     * Reads item, so it only runs once bind has set it; the checkbox state picks between a
     * name-only format and a name-plus-BSSID format, rendered as HTML.
     */
    private void updateTitle() {
        if (this.nameOnlyCheckBox.isChecked()) {
            this.nameView.setText(HtmlUtils.fromHtml(this.nameView.getResources().getString(ResourceIds.wlan_name_only_format, this.item.getName())));
        } else {
            this.nameView.setText(HtmlUtils.fromHtml(this.nameView.getResources().getString(ResourceIds.wlan_name_bssid_format, this.item.getName(), this.item.getBssid())));
        }

    }


    public void bind(WlanItem item, boolean showImage, boolean showNameOnly) {
        // Stored first because setChecked below can fire the checked listener, which reads this
        // field.
        this.item = item;
        if (showImage) {
            this.iconView.setVisibility(VISIBLE);
            this.iconView.setImageResource(DrawableIds.ic_remove);
        } else {
            this.iconView.setVisibility(GONE);
        }

        if (showNameOnly) {
            this.nameOnlyCheckBox.setVisibility(VISIBLE);
            this.nameOnlyCheckBox.setChecked(item.isNameOnly());
        } else {
            this.nameOnlyCheckBox.setVisibility(GONE);
        }
        this.updateTitle();

    }

    public void setFilterItemListener(FilterItemListener listener) {
        this.iconView.setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The handler reads the item field at click time, so rebinding a row needs
                        // no new listener.
                        if (listener == null) {
                            return;
                        }
                        // An unbound row, such as the header, stands for the add button.
                        if (item == null) {
                            listener.onAddRequested();
                        } else {
                            listener.onItemRemoveRequested(item);
                        }
                    }
                }
        );

        this.nameOnlyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ignored on unbound rows; on bound rows the item is updated before the title is
                // redrawn from the new checkbox state.
                if (listener != null && item != null) {
                    listener.onNameOnlyChanged(item, isChecked);
                    WlantListItem.this.updateTitle();
                }
            }
        });
    }

    public TextView getHeader() {
        return header;
    }

    public interface FilterItemListener {
        void onItemRemoveRequested(WlanItem item);

        void onAddRequested();

        void onNameOnlyChanged(WlanItem item, boolean nameOnly);
    }
}
