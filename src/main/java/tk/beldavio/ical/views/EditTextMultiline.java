/*
 * Edit text that can replace the keyboard's action when an input connection is created, and that
 * copies its enabled and visible state onto its parent view; setImeActions only takes effect if it
 * is called before the connection is created.
 */
package tk.beldavio.ical.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.AppCompatEditText;

public class EditTextMultiline extends AppCompatEditText {
    /**
     * Zero leaves the IME options exactly as the superclass set them.
     */
    private int imeActions = 0;

    public EditTextMultiline(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);

        if (imeActions != 0) {

            // swap in the configured IME action and make sure the enter key keeps showing it
            int imeOptions = outAttrs.imeOptions;
            int flags = (imeOptions & EditorInfo.IME_MASK_ACTION);

            // The swap only happens when the current action shares a bit with the configured one;
            // e.g. NEXT (5) and DONE (6) share bit 4, so 5 is XORed out and 6 ORed in.
            if ((flags & imeActions) != 0) {
                int ime = imeOptions ^ flags;
                outAttrs.imeOptions = ime | imeActions;
            }

            if ((outAttrs.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
                outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
            }
        }
        return connection;
    }

    /**
     * The parent must already exist and be a View, or the cast or call fails.
     */
    public void setEnabled(boolean enable) {
        super.setEnabled(enable);
        ((View) getParent()).setEnabled(enable);
    }

    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        ((View) getParent()).setVisibility(visibility);
    }

    public void setImeActions(int actions) {
        imeActions = actions;
    }
}
