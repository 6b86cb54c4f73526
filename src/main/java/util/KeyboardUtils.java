package util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import java.util.Iterator;
import java.util.List;

/**
 * Small view and list helpers: the soft keyboard, a view's size relative to the screen, stack
 * traces, the version name, and list lookups by identity (events and values whose equals compares
 * content must not stand in for one another).
 */
public final class KeyboardUtils {

    private KeyboardUtils() {
    }

    public static void showKeyboard(View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Sizes the view to the given fractions of the screen's width and height.
     */
    public static void setRelativeSize(View view, float widthFraction, float heightFraction) {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(0, 0);
        }
        params.width = (int) (metrics.widthPixels * widthFraction);
        params.height = (int) (metrics.heightPixels * heightFraction);
        view.setLayoutParams(params);
    }

    public static String getStackTraceString(Throwable throwable) {
        return Log.getStackTraceString(throwable);
    }

    /**
     * The app's version name, or null if its package can't be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The position of this very item in the list, or -1.
     */
    public static int indexOf(Object item, List<?> list) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public static boolean containsItem(List<?> list, Object item) {
        return indexOf(item, list) >= 0;
    }

    /**
     * Removes this very item from the list; returns whether it was there.
     */
    public static boolean removeItem(Object item, List<?> list) {
        for (Iterator<?> it = list.iterator(); it.hasNext(); ) {
            if (it.next() == item) {
                it.remove();
                return true;
            }
        }
        return false;
    }
}
