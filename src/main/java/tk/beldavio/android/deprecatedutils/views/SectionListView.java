package tk.beldavio.android.deprecatedutils.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import ui.adapters.SectionIndexAdapter;

/**
 * ListView that draws the current section's header over the top rows and pushes it up as the next
 * section arrives. Only a SectionIndexAdapter is accepted as adapter.
 */
public class SectionListView
        extends ListView
        implements AbsListView.OnScrollListener {

    private OnScrollListener externalScrollListener;
    private View             pinnedHeaderView;

    private boolean pinnedHeaderVisible;

    private int pinnedHeaderWidth;

    private int             pinnedHeaderHeight;
    private SectionIndexAdapter sectionIndexer;

    /**
     * @param context
     * Application context.
     * @param attrs
     * Layout attributes.
     */
    public SectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registers through super because this class's setOnScrollListener only stores the
        // listener.
        init();
    }

    /**
     * Returns the type of the given position.
     *
     * @param position
     * The absolute adapter position.
     *
     * @return <code>0</code> for an invalid position, <code>2</code> if the
     * position is the last row of its section, <code>1</code> otherwise.
     */
    private int getPositionType(int position) {
        // Invalid position
        if (position < 0 || getCount() == 0) {
            return 0;
        }

        // Get section for given position
        int section = sectionIndexer.getSectionForPosition(position);

        // Get position for next section
        int nextSectionPosition = sectionIndexer.getPositionForSection(section + 1);

        // Is this the last valid position within the given section row?
        if (nextSectionPosition != -1 && position == nextSectionPosition - 1) {
            // -1 means there is no next section, so rows of the last section are always type 1.
            // Example: if the next section starts at 5, position 4 is type 2.
            return 2;
        }

        return 1;
    }

    /**
     * Updates the pinned view position according to the current first visible
     * item (item passed as parameter). If this item represents a section then
     * this section is drawn as pinned view on the top of the list. If not no
     * view is shown.
     *
     * @param position
     * Current first visible item.
     */
    public void updatePinnedHeader(int position) {
        // Header visibility
        int positionType = getPositionType(position);

        // Hides the header for a negative position or an empty list.
        if (positionType == 0) {
            // Nothing to do
            pinnedHeaderVisible = false;
        } else if (positionType == 1) {
            // Get current section
            int section = sectionIndexer.findSection(position);

            if (section == -1) {
                // Nothing to do
                pinnedHeaderVisible = false;
            } else {
                // Update header and view position
                sectionIndexer.updateSection(pinnedHeaderView, section, position);
                // Re-laid out only when moved, so scrolling within a section does not lay the
                // header out on every scroll event.
                if (pinnedHeaderView.getTop() != 0) {
                    pinnedHeaderView.layout(0, 0, pinnedHeaderWidth, pinnedHeaderHeight);
                }

                // Update visibility
                pinnedHeaderVisible = shouldPinHeader(position);
            }
        } else if (positionType == 2) {
            // Prev. visible child/row, next row is the next section, this is
            // the last row of
            // the current section
            View child = getChildAt(0);
            // With no child yet, the visibility flag keeps its previous value.
            if (child != null) {
                int section = sectionIndexer.findSection(position);

                if (section == -1) {
                    // Nothing to do
                    pinnedHeaderVisible = false;
                } else {
                    // Update header
                    int bottom = child.getBottom();
                    int headerHeight = pinnedHeaderView.getHeight();

                    // Update header view position
                    int y;
                    // Pushes the header up by the part the last row no longer covers. Example:
                    // bottom 30, header 50 gives y = -20, so 20 pixels of the header slide off the
                    // top.
                    if (bottom < headerHeight) {
                        y = (bottom - headerHeight);
                    } else {
                        y = 0;
                    }

                    // Update header and view position
                    sectionIndexer.updateSection(pinnedHeaderView, section, position);
                    if (pinnedHeaderView.getTop() != y) {
                        pinnedHeaderView.layout(0,
                                                y,
                                                pinnedHeaderWidth,
                                                pinnedHeaderHeight + y);
                    }

                    // Update visibilty
                    pinnedHeaderVisible = shouldPinHeader(position);
                }
            }
        }
    }

    /**
     * @see android.view.ViewGroup#dispatchDraw(Canvas)
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // Draw pinned header when requested
        if (pinnedHeaderVisible) {
            // The header is not a child of the list. Drawing it after the rows puts it on top of
            // them.
            drawChild(canvas, pinnedHeaderView, getDrawingTime());
        }
    }

    /**
     * @see android.widget.ListView#onLayout(boolean, int, int, int, int)
     */
    @Override
    protected void onLayout(boolean changed,
                            int l,
                            int t,
                            int r,
                            int b) {
        super.onLayout(changed, l, t, r, b);

        // Refresh pinned header
        if (pinnedHeaderView != null) {
            // Reset to the top first, then updatePinnedHeader shifts it for the first visible row.
            pinnedHeaderView.layout(0, 0, pinnedHeaderWidth, pinnedHeaderHeight);
            updatePinnedHeader(getFirstVisiblePosition());
        }
    }

    /**
     * @see android.widget.ListView#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec,
                             int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Refresh header when view size changes
        if (pinnedHeaderView != null) {
            // Recalculate layout for pinned header view
            sectionIndexer.updateSection(pinnedHeaderView, 0, 0);
            // The header is filled with section 0 just above so it has content to measure. That
            // size is then used for every section, and the adapter must already be set.
            measureChild(pinnedHeaderView, widthMeasureSpec, heightMeasureSpec);
            pinnedHeaderWidth = pinnedHeaderView.getMeasuredWidth();
            pinnedHeaderHeight = pinnedHeaderView.getMeasuredHeight();
        }
    }

    /**
     * @see android.widget.AbsListView.OnScrollListener#onScroll(android.widget.
     * AbsListView, int, int, int)
     */
    @Override
    public void onScroll(AbsListView view,
                         int firstVisibleItem,
                         int visibleItemCount,
                         int totalItemCount) {
        // The header is updated before the external listener runs.
        if (pinnedHeaderView != null) {
            updatePinnedHeader(firstVisibleItem);
        }

        if (externalScrollListener != null) {
            externalScrollListener.onScroll(view,
                                            firstVisibleItem,
                                            visibleItemCount,
                                            totalItemCount);
        }
    }

    /**
     * @see android.widget.AbsListView.OnScrollListener#onScrollStateChanged(android
     * .widget.AbsListView, int)
     */
    @Override
    public void onScrollStateChanged(AbsListView view,
                                     int scrollState) {
        if (externalScrollListener != null) {
            externalScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    /**
     * @param view
     * The pinned header view.
     */
    public void setPinnedHeaderView(View view) {
        pinnedHeaderView = view;

        // Disable vertical fading when the pinned header is present
        if (pinnedHeaderView != null) {
            setFadingEdgeLength(0);
        }
        // Triggers onMeasure and onLayout, which size and place the new header.
        requestLayout();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.ListView#setAdapter(android.widget.ListAdapter)
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        // Null also fails this check, so the adapter cannot be cleared through this method.
        if (!(adapter instanceof SectionIndexAdapter)) {
            throw new RuntimeException("Provide SectionIndexer as adapter");
        }
        sectionIndexer = (SectionIndexAdapter) adapter;
        sectionIndexer.resetLastSection();
        super.setAdapter(adapter);
    }

    /**
     * Registers this view as its own scroll listener.
     */
    private void init() {
        // To get informed about scroll events
        super.setOnScrollListener(this);
    }

    /**
     * Decides whether the pinned header should be painted. Default
     * implementation returns always <code>true</code>.
     *
     * @param position
     * Position of the first visible item for which the pinned header
     * should be painted.
     *
     * @return <code>true</code> if the pinned header should be painted,
     * <code>false</code> otherwise.
     */
    protected boolean shouldPinHeader(int position) {
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.widget.ListView#setOnScrollListener(android.widget.AbsListView
     * .OnScrollListener)
     */
    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // To avoid setting the OnScrollListener directly and bypassing the one
        // implemented for
        // this list view we only store the listener internally.
        externalScrollListener = l;
    }

}
