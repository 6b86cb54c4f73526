/*
 * Touch listener that leaves touches inside a dialog's content area to the view and passes a copy
 * of any other touch to Dialog.onTouchEvent. Content bounds are taken relative to the window start
 * position given at construction.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class TouchOutsideDismisser implements View.OnTouchListener {
    private final Dialog dialog;
    private final int left;
    private final int top;
    private final int touchSlop;

    public TouchOutsideDismisser(Dialog dialog, Rect windowStartLocation) {
        this.dialog = dialog;
        this.left = windowStartLocation.left;
        this.top = windowStartLocation.top;
        this.touchSlop = ViewConfiguration.get(dialog.getContext()).getScaledWindowTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        View decorView = v.findViewById(android.R.id.content);
        // Content bounds are offset by the window start so they compare with the event
        // coordinates; for example, left 100 and content left 20 with width 300 give the range 120
        // to 420.
        int decorLeft = left + decorView.getLeft();
        int decorRight = decorLeft + decorView.getWidth();
        int decorTop = top + decorView.getTop();
        int decorBottom = decorTop + decorView.getHeight();
        RectF decorRect = new RectF(decorLeft, decorTop, decorRight, decorBottom);
        if (decorRect.contains(event.getX(), event.getY())) {
            // we're inside the view, don't do anything
            return false;
        }
        MotionEvent eventCopy = MotionEvent.obtain(event);
        // On P and later, a touch release outside the content becomes ACTION_OUTSIDE; below P, the
        // step after this overwrites the action.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            eventCopy.setAction(MotionEvent.ACTION_OUTSIDE);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // Below P: send a down event placed just outside the touch slop instead
            eventCopy.setAction(MotionEvent.ACTION_DOWN);
            // With a slop of 8 this gives the point (-9, -9), which lies above and to the left of
            // the window's corner.
            eventCopy.setLocation(-touchSlop - 1, -touchSlop - 1);
        }
        v.performClick();
        return dialog.onTouchEvent(eventCopy);
    }
}
