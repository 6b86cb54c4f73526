package app.support;

import android.view.View;

public abstract class ViewClickGuard {
    // Makes the view unclickable for 500ms to swallow repeated clicks.
    public static void debounceClick(View view) {
        if (view == null) return;

        if (!view.isClickable()) {
            return;
        }

        view.setClickable(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setClickable(true);
            }
        }, 500);
    }
}
