/*
 * Draws a row or column of evenly spaced entries, each a circle with a number or a bitmap, joined
 * by a line, and shades everything up to the selected entry with a highlight band. setEntries
 * stores the entries, loads their bitmaps and forces layoutEntries, which places each center and
 * square bounds along the axis. onMeasure fixes the size across the axis and lays the entries out
 * again when the size or orientation changed. selectEntry moves offset, the shared band edge,
 * either at once or through a ValueAnimator, and draw paints everything from that state.
 */
package tk.beldavio.ical.fragments.workflow;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.util.ArrayList;
import java.util.List;

import app.resources.DimenIds;
import app.resources.ResourceIds;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class WorkflowView extends View {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory
            .getLogger("tk.beldavio.ical.fragments.workflow.WorkflowView");

    private int circleRadius;
    private int itemSize;
    /**
     * setEntries copies the caller's elements into this list, so later changes to the caller's
     * list have no effect here.
     */
    private List<Entry> entries = new ArrayList<Entry>();
    private Paint circlePaint;
    private Paint linePaint;
    private float viewWidth;
    private float viewHeight;
    private Paint highlightPaint;
    private Paint textPaint;
    /**
     * Edge of the highlight band in pixels along the layout axis: x when horizontal, y otherwise.
     */
    private float offset;
    private ValueAnimator animator;
    private Paint backgroundPaint;
    private boolean hasEntries = false;
    /**
     * Endpoints of the connecting line: left/top hold the first entry's center and right/bottom
     * the last one's, not a box around the items.
     */
    private RectF bounds = new RectF();
    private float itemSpacing;
    /**
     * -1 means no selection; layoutEntries uses this index to move the band after a relayout.
     */
    private int selectedIndex = -1;
    private boolean horizontal = true;

    public WorkflowView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaints();
    }

    /**
     * Recycling releases each bitmap's memory, so a recycled bitmap must not be drawn again.
     */
    private void clearEntries() {
        for (Entry entry : entries) {
            Bitmap bitmap = Entry.getBitmap(entry);

            if (bitmap != null) {
                bitmap.recycle();
            }
        }

        entries.clear();
    }

    /**
     * Renders a drawable resource into a new ARGB_8888 bitmap at its intrinsic size, which must be
     * positive, since Bitmap.createBitmap rejects zero or negative sizes.
     */
    public static Bitmap loadBitmap(Context context, int resId) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            drawable = DrawableCompat.wrap(drawable).mutate();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    private void initPaints() {
        circleRadius = getResources().getDimensionPixelSize(DimenIds.circleRadius);
        itemSize = getResources().getDimensionPixelSize(DimenIds.itemSize);

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(Color.BLACK);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStrokeWidth(getResources().getDimensionPixelSize(DimenIds.lineWidth));
        linePaint.setColor(Color.BLACK);

        highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightPaint.setColor(Color.RED);
        // ADD sums the band color with the pixels already drawn, so circles and text stay visible
        // under the highlight and background bands.
        highlightPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(getResources().getDimensionPixelSize(DimenIds.textSize));
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setColor(Color.WHITE);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(Color.LTGRAY);
        backgroundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
    }

    /**
     * Work is skipped when there are no entries, or when force is false and neither size nor
     * orientation changed. Example: width 300 with 3 entries gives spacing 100 and centers at x
     * 50, 150 and 250, each at half the height.
     */
    private void layoutEntries(boolean force) {

        float oldWidth = viewWidth;
        float oldHeight = viewHeight;

        boolean oldHorizontal = horizontal;

        // The orientation is read before the size so an orientation change alone still triggers
        // the relayout below.
        horizontal = isFixedWidth();

        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();

        if (!entries.isEmpty() && (force || (oldWidth != viewWidth) || (oldHeight != viewHeight)
                || (oldHorizontal != horizontal))) {

            if (horizontal) {

                float centerY = viewHeight / 2;

                float startX = 0;

                itemSpacing = viewWidth / entries.size();

                for (int i = 0; i < entries.size(); i++) {

                    Entry entry = entries.get(i);
                    PointF center = Entry.getCenter(entry);
                    center.x = startX + (i * itemSpacing) + (itemSpacing / 2);
                    center.y = centerY;
                }

            } else {
                float centerX = viewWidth / 2;                       // in the middle

                float startY = 0;

                itemSpacing = viewHeight / entries.size();

                for (int i = 0; i < entries.size(); i++) {

                    Entry entry = entries.get(i);
                    PointF center = Entry.getCenter(entry);
                    center.x = centerX;
                    center.y = startY + (i * itemSpacing) + (itemSpacing / 2);
                }

            }

            // Each bounds is an itemSize square centered on the entry; draw fills it with the
            // bitmap or centers the number in it.
            for (Entry entry : entries) {
                RectF bounds = Entry.getBounds(entry);
                bounds.left = Entry.getCenter(entry).x - itemSize / 2.0f;
                bounds.right = bounds.left + itemSize;
                bounds.top = Entry.getCenter(entry).y - itemSize / 2.0f;
                bounds.bottom = bounds.top + itemSize;
            }

            bounds.left = Entry.getCenter(entries.get(0)).x;
            bounds.top = Entry.getCenter(entries.get(0)).y;
            bounds.right = Entry.getCenter(entries.get(entries.size() - 1)).x;
            bounds.bottom = Entry.getCenter(entries.get(entries.size() - 1)).y;

            // Reapply current selection, if any
            if (selectedIndex != -1 && selectedIndex < entries.size()) {
                // Without animation, the band jumps to the position computed from the new spacing.
                selectEntry(entries.get(selectedIndex), false);
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (!hasEntries) {
            return;
        }

        canvas.drawLine(bounds.left, bounds.top, bounds.right, bounds.bottom, linePaint);

        for (Entry entry : entries) {
            canvas.drawCircle(Entry.getCenter(entry).x, Entry.getCenter(entry).y, circleRadius, circlePaint);

            if (Entry.hasNumber(entry)) {
                // Ascent is negative and descent positive, so half their sum is the shift from
                // baseline to text middle. Example: ascent -30 and descent 8 give -11, so the
                // baseline sits 11 pixels below the item's center.
                int baseline = (int) ((textPaint.descent() + textPaint.ascent()) / 2);
                int xPos = (int) (textPaint.measureText(Integer.toString(Entry.getNumber(entry))) / 2);
                canvas.drawText(Integer.toString(Entry.getNumber(entry)), Entry.getBounds(entry).centerX()
                        - xPos, Entry.getBounds(entry).centerY() - baseline, textPaint);
            } else {
                canvas.drawBitmap(Entry.getBitmap(entry), null, Entry.getBounds(entry), null);
            }
        }

        // Both bands are drawn last so they blend over the line and items.
        if (horizontal) {
            canvas.drawRect(0, 0, offset, viewHeight, highlightPaint);
            canvas.drawRect(offset, 0, viewWidth, viewHeight, backgroundPaint);
        } else {
            canvas.drawRect(0, 0, viewWidth, offset, highlightPaint);
            canvas.drawRect(0, offset, viewWidth, viewHeight, backgroundPaint);
        }
    }

    /**
     * The band edge goes to the selected slot's center plus the circle radius. Example: spacing
     * 100, index 1 and radius 10 give 160. An entry not in the list yields index -1 and an edge at
     * -40 for the same spacing and radius.
     */
    public void selectEntry(Entry entry, boolean animate) {
        // Cancelling first keeps an older animation from writing offset alongside the new one.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }

        selectedIndex = entries.indexOf(entry);
        // Starting from the current edge lets a selection made mid-animation continue from where
        // the band is.
        float startPos = offset;
        float endPos = (selectedIndex * itemSpacing) + (itemSpacing / 2) + circleRadius;

        if (animate) {
            animator = ValueAnimator.ofFloat(startPos, endPos);
            animator.setDuration(getResources().getInteger(ResourceIds.selectionAnimationDuration));
            animator.setInterpolator(new AccelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    offset = (Float) animation.getAnimatedValue();
                    postInvalidate();
                }
            });
            animator.start();
        } else {
            offset = endPos;
            WorkflowView.this.invalidate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        clearEntries();
    }

    /**
     * The size across the layout axis is forced to the viewSize dimension: a view with a fixed
     * width gets a fixed height, and a wrapping one gets a fixed width. Measuring finishes before
     * updateLayout so layoutEntries reads the new size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int sizeInPixels = getResources().getDimensionPixelSize(DimenIds.viewSize);
        int spec = MeasureSpec.EXACTLY;

        if (isFixedWidth()) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(sizeInPixels, spec);
        } else {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(sizeInPixels, spec);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        updateLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Taps are consumed without selecting an entry
        if (event.getAction() == MotionEvent.ACTION_UP) {

            if (horizontal) {
                event.getX();
                getWidth();
            } else {
                event.getY();
                getHeight();
            }

            entries.size();
        }

        return true;

    }

    /**
     * Entries without a number get a bitmap loaded with getNumber's value as the drawable resource
     * id. Layout is forced even if the size didn't change, and hasEntries is set only afterwards;
     * an empty list makes draw skip the entries.
     */
    public void setEntries(List<Entry> entries) {
        clearEntries(); // Remove old bitmap items
        this.entries.clear();
        this.entries.addAll(entries);

        for (Entry entry : entries) {
            if (!Entry.hasNumber(entry)) {
                Entry.setBitmap(entry, loadBitmap(getContext(), Entry.getNumber(entry)));
            }
        }

        layoutEntries(true);

        hasEntries = entries.size() > 0;

        invalidate();
    }

    interface OnEntryClickListener {

    }

    // Entries are laid out horizontally unless the width wraps its content
    private boolean isFixedWidth() {
        return getLayoutParams().width != ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    private void updateLayout() {
        layoutEntries(false);
    }

    public void setOnEntryClickListener(OnEntryClickListener onEntryClickListener) {
        // Entry clicks are not reported
    }

    public abstract static class Entry {

        static int getNumber(Entry entry) {
            throw null;
        }

        static boolean hasNumber(Entry entry) {
            throw null;
        }

        static Bitmap getBitmap(Entry entry) {
            throw null;
        }

        static PointF getCenter(Entry entry) {
            throw null;
        }

        static RectF getBounds(Entry entry) {
            throw null;
        }

        static void setBitmap(Entry entry, Bitmap bitmap) {
            throw null;
        }
    }
}
