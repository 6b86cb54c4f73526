/*
 * Lists time zones, one row each with the ID, display name, a GMT offset when the name lacks one,
 * and a DST marker. Holders come from createHolder, get their views in initHolder, and are filled
 * by bindItem through the untyped bindView.
 */
package app.ui.adapters;

import android.view.View;
import android.widget.TextView;

import app.res.ids.LayoutIds;
import app.resources.ViewIds;

import java.util.List;
import java.util.TimeZone;

import ui.adapters.LayoutInflatingAdapter;

public class TimeZoneAdapter extends LayoutInflatingAdapter
{

    public TimeZoneAdapter(List<TimeZone> items)
    {
        super(items, LayoutIds.timezone_item);
    }

    public void initHolder(View view, TimeZoneHolder holder)
    {
        holder.setZoneIdView((TextView) view.findViewById(ViewIds.timezone_id));
        holder.setZoneNameView((TextView) view.findViewById(ViewIds.timezone_name));
        holder.setOffsetView((TextView) view.findViewById(ViewIds.timezone_offset));
        holder.setDstView(view.findViewById(ViewIds.timezone_dst));
    }

    public void bindItem(TimeZone item, int position, TimeZoneHolder holder)
    {
        holder.getZoneIdView().setText(item.getID());
        holder.getZoneNameView().setText(item.getDisplayName());
        // The offset is only shown when the display name does not already contain it
        if (holder.getZoneNameView().getText().toString().contains("GMT"))
        {
            holder.getOffsetView().setVisibility(View.GONE);
        }
        else
        {
            holder.getOffsetView().setVisibility(View.VISIBLE);
            // The offset is converted to seconds and made positive so hours and minutes format
            // without a sign; the sign is chosen below. For example, a raw offset of -12600000 ms
            // gives 12600 s, which is 3 hours and 30 minutes and shows as GMT-03:30.
            int seconds = Math.abs(item.getRawOffset() / 1000);
            int hours = seconds / 3600;
            int minutes = (seconds % 3600) / 60;

            // The sign comes from the raw offset itself, so an offset of zero prints as GMT+00:00.
            if (item.getRawOffset() < 0)
            {
                holder.getOffsetView()
                    .setText(String.format("GMT-%02d:%02d", hours, minutes));
            }
            else
            {
                holder.getOffsetView()
                    .setText(String.format("GMT+%02d:%02d", hours, minutes));
            }
        }
        // The marker depends on the zone's DST savings amount, not on whether DST is in effect at
        // the moment.
        holder.getDstView().setVisibility(item.getDSTSavings() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Base adapter entry point; casts and forwards to the typed bindItem.
     */
    @Override
    public void bindView(Object item, int position, Object holder)
    {
        bindItem((TimeZone) item, position, (TimeZoneHolder) holder);
    }

    @Override
    public void initHolder(View view, Object holder)
    {
        initHolder(view, (TimeZoneHolder) holder);
    }

    @Override
    public TimeZoneHolder createHolder()
    {
        return new TimeZoneHolder();
    }

    /**
     * Caches the four views of a row so that binding avoids repeated findViewById calls.
     */
    class TimeZoneHolder
    {

        private TextView zoneIdView;

        private TextView zoneNameView;

        private TextView offsetView;

        private View dstView;

        public View getDstView()
        {
            return dstView;
        }

        public TextView getOffsetView()
        {
            return offsetView;
        }

        public TextView getZoneNameView()
        {
            return zoneNameView;
        }

        public TextView getZoneIdView()
        {
            return zoneIdView;
        }

        public void setDstView(View dstView)
        {
            this.dstView = dstView;
        }

        public void setOffsetView(TextView offsetView)
        {
            this.offsetView = offsetView;
        }

        public void setZoneNameView(TextView zoneNameView)
        {
            this.zoneNameView = zoneNameView;
        }

        public void setZoneIdView(TextView zoneIdView)
        {
            this.zoneIdView = zoneIdView;
        }
    }
}
