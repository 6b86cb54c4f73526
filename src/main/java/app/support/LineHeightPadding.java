package app.support;

import android.graphics.Paint;
import android.text.style.LineHeightSpan;

public class LineHeightPadding implements LineHeightSpan
{
    private final int padding;

    public LineHeightPadding(int padding)
    {
        this.padding = padding;
    }

    /**
     * @see android.text.style.LineHeightSpan#chooseHeight(java.lang.CharSequence, int, int, int, int, android.graphics.Paint.FontMetricsInt)
     */
    @Override
    public void chooseHeight(
        CharSequence text,
        int start,
        int end,
        int spanstartv,
        int lineHeight,
        Paint.FontMetricsInt fm)
    {
        // Just increase the line bottom to have the desired padding.
        fm.bottom += padding;
        fm.descent += padding;
    }
}
