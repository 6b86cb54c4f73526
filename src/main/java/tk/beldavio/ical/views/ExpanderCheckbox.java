/*
 * Collapsible section header: clicking the title or the arrow flips a checked flag, shows or hides
 * the section's second child, rotates the arrow and tells an optional listener. The checked flag
 * is the only state; updateState applies it to the child and arrow, and onAttachedToWindow applies
 * it once without animation so that a state set before layout shows correctly.
 */
package tk.beldavio.ical.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.resources.DrawableIds;
import app.resources.StringIds;
import app.resources.StyleableIds;
import app.resources.ViewIds;

/**
 * Checkable header that shows the second child only while checked.
 */

public class ExpanderCheckbox extends LinearLayout implements Checkable, View.OnClickListener {

    private TextView title;
    private ImageView arrowIcon;
    private boolean checked = false;
    private RotateAnimation collapseAnimation;
    private RotateAnimation expandAnimation;
    private ExpandListener listener;

    public ExpanderCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    /**
     * A zero duration jumps straight to the end angle, which is how non-animated updates still
     * leave the arrow in the right position.
     */
    private void animateArrow(boolean animate) {
        arrowIcon.clearAnimation();
        Animation anim = (isChecked()) ? expandAnimation : collapseAnimation;
        if (animate) {
            anim.setDuration(250);
        } else {
            anim.setDuration(0);
        }
        arrowIcon.startAnimation(anim);
    }

    private void init(AttributeSet attrs) {
        // Both rotations pivot at the arrow's centre and use fill-after, so the arrow stays at 90
        // degrees while expanded and at 0 while collapsed.
        expandAnimation = new RotateAnimation(0, 90,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        expandAnimation.setFillAfter(true);
        collapseAnimation = new RotateAnimation(90, 0,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        collapseAnimation.setFillAfter(true);
        setOrientation(VERTICAL);

        // The inflated children are added to this layout before the lookups below, so the ids
        // resolve within it.
        LayoutInflater.from(getContext()).inflate(StringIds.view_expander_checkbox, this);
        title = (TextView) findViewById(ViewIds.expander_title);
        arrowIcon = (ImageView) findViewById(ViewIds.expander_arrow);
        // Both views toggle, so tapping either one expands or collapses the section.
        title.setOnClickListener(this);
        arrowIcon.setOnClickListener(this);
        arrowIcon.setImageResource(DrawableIds.expander_arrow);

        if (attrs != null) {
            TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs, StyleableIds.ExpanderCheckbox);
            String label = styledAttributes.getString(StyleableIds.ExpanderCheckbox_title);
            title.setText(label);
            styledAttributes.recycle();
        }

    }

    private void notifyListener() {
        if (listener != null) {
            listener.onToggled(checked);
        }
    }

    private void updateState(boolean animate) {
        // The content view is whatever sits at index 1 of this layout; if nothing is there yet,
        // the arrow is not updated either, and onAttachedToWindow applies the state later.
        View child = getChildAt(1);
        if (child == null) {
            // second child not added yet
            return;
        }

        if (isChecked()) {
            child.setVisibility(VISIBLE);
        } else {
            child.setVisibility(GONE);
        }
        animateArrow(animate);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateState(false);
    }

    @Override
    public void onClick(View v) {
        this.checked = !checked;
        updateState(true);
        notifyListener();
    }

    /**
     * Notifies the listener even when the value did not change, and never animates.
     */
    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        updateState(false);
        notifyListener();
    }

    /**
     * Same as a click: animates the arrow and notifies the listener.
     */
    @Override
    public void toggle() {
        this.checked = !checked;
        updateState(true);
        notifyListener();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    /**
     * sets listener, to get notified if state changes
     *
     * @param listener listener instance
     */
    public void setListener(ExpandListener listener) {
        this.listener = listener;
    }


    public interface ExpandListener {
        /**
         * notifies clients about state change
         *
         * @param newChecked new state
         */
        void onToggled(boolean newChecked);
    }
}
