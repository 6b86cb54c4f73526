/*
 * A spinner of URL scheme prefixes loaded from a string-array resource, either a default array or
 * one set by XML attribute. stripProtocol splits a typed URL by selecting the matching prefix and
 * returning the rest. With one entry or none, the spinner drops its background and padding and
 * swallows touches, so it acts as a fixed label.
 */
package tk.beldavio.ical.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import app.resources.AttrIds;
import app.resources.StyleableIds;

public class ProtocolView extends AppCompatSpinner {

    /**
     * Captured before any change so it can be restored when more than one protocol is listed.
     */
    private Drawable background;
    private ArrayAdapter adapter;
    private String[] protocols;
    /**
     * Id of the loaded array; it starts at 0, so the first setProtocols call with a resource id
     * always loads.
     */
    private int protocolsResId;

    public ProtocolView(final Context context, final AttributeSet attributes) {
        super(context, attributes);
        init(attributes);
    }

    private void init(final AttributeSet attributes) {
        background = getBackground();

        // This local shadows the field; the field is assigned only inside setProtocols, which
        // compares against it.
        int protocolsResId = AttrIds.protocols;
        if (attributes != null) {
            final TypedArray typedArray = getContext().obtainStyledAttributes(attributes, StyleableIds.protocolView);
            protocolsResId = typedArray.getResourceId(StyleableIds.protocolViewProtocols, AttrIds.protocols);
            typedArray.recycle();
        }

        setProtocols(protocolsResId);
    }

    public String stripProtocol(final String url) {
        String curUrl = url.trim();

        if (curUrl.startsWith("webcal://")) {
            curUrl = "http://" + curUrl.substring("webcal://".length());
        }

        // The first listed prefix that matches wins.
        for (int i = 0; i < protocols.length; i++) {
            final String currentProtocol = protocols[i];
            if (curUrl.startsWith(currentProtocol)) {
                setSelection(i);
                return curUrl.substring(currentProtocol.length());
            }
        }
        // No matching prefix returns null and leaves the selection unchanged.
        return null;

    }

    public void setProtocols(final int protocolsResId) {
        // Reloading the same array is skipped, which keeps the current selection.
        if (this.protocolsResId == protocolsResId) {
            return;
        }

        this.protocolsResId = protocolsResId;
        this.protocols = getResources().getStringArray(protocolsResId);
        this.adapter = ArrayAdapter.createFromResource(getContext(), protocolsResId,
            android.R.layout.simple_spinner_dropdown_item);
        this.adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        this.setAdapter(this.adapter);

        // Only a real choice keeps the spinner look; a single entry loses background and padding.
        if (this.adapter.getCount() > 1) {
            this.setBackgroundDrawable(this.background);
        } else {
            this.setBackgroundDrawable(null);
            this.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent motionEvent) {
        // With one entry or none, touches are consumed so no dropdown opens; before any adapter
        // exists, default handling applies.
        if (this.adapter == null || this.adapter.getCount() > 1) {
            return super.onTouchEvent(motionEvent);
        }

        return true;
    }

}
