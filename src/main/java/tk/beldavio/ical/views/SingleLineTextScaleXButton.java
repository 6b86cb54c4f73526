/*
 * A button that squeezes its text horizontally to fit on one line. On the first draw after each
 * size change, it measures the uppercased text against 97.5% of the content width and, when the
 * text is too long at normal scale, sets the text scale to the ratio. A squeezed text is reset to
 * normal scale once it fits within 95% of that width, which avoids switching back and forth.
 */
package tk.beldavio.ical.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class SingleLineTextScaleXButton extends AppCompatButton {

    /**
     * Limits the check to once per size change; onSizeChanged clears it.
     */
    private boolean scaleApplied = false;


    public SingleLineTextScaleXButton(final Context context, final AttributeSet attributes) {
        super(context, attributes);
    }

    @Override
    public void draw(final Canvas canvas) {
        if (!this.scaleApplied) {
            this.scaleApplied = true;

            // Checked only when the text wraps or is already squeezed.
            if (getLineCount() > 1 || getTextScaleX() < 1) {
                final float textLength = getPaint().measureText(getText().toString().toUpperCase());
                // A measured width of 200 with paddings totaling 20 gives (200 − 20) × 0.975 =
                // 175.5.
                final float maxLength = (this.getMeasuredWidth() - (getTotalPaddingLeft() + getTotalPaddingRight())) * 0.975f;


                // countercheck, when scaleX was smaller than 1.0f
                if (getTextScaleX() < 1.0f && textLength < (maxLength * 0.95)) {
                    setTextScaleX(1.0f);
                    super.draw(canvas);
                    return;
                }

                if (textLength > maxLength && getTextScaleX() == 1.0f) {
                    // Text 234 wide against 175.5 gives a scale of 0.75.
                    final float ratio = maxLength / textLength;
                    setTextScaleX(ratio);
                }
            }
        }
        super.draw(canvas);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.scaleApplied = false;
    }

}
