/*
 * Finds the overlay style from the view's attributes, its default style attribute and its default
 * style resource. The context is returned unchanged when there is no such style or the context
 * already uses it. Otherwise a new wrapper is built and the view's own theme is applied over it.
 */
package ui.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import app.resources.AttrIds;

/**
 * Wraps a context in the style named by AttrIds.themeOverlay. An android:theme or
 * AttrIds.theme value on the view is then layered on top.
 */
public abstract class ThemeOverlay {
    /**
     * Order matters: resolveThemeAttr reads index 0 and index 1 in this order.
     */
    private static final int[] THEME_ATTRS = {
            android.R.attr.theme,
            AttrIds.theme
    };

    private static final int[] STYLE_ATTRS = {AttrIds.themeOverlay};

    private static int resolveThemeAttr(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, THEME_ATTRS);
        int theme = a.getResourceId(0, 0);
        int materialTheme = a.getResourceId(1, 0);
        // Recycled once read, as each TypedArray must be; the ids are already held in ints.
        a.recycle();
        // android:theme wins over AttrIds.theme. The result is 0 when neither is set.
        return theme == 0 ? materialTheme : theme;
    }

    private static int resolveStyleRes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // With defStyleAttr and defStyleRes, the overlay can come from a default style when the
        // view's attributes don't set one.
        TypedArray a = context.obtainStyledAttributes(attrs, STYLE_ATTRS, defStyleAttr, defStyleRes);
        int style = a.getResourceId(0, 0);
        a.recycle();
        return style;
    }

    public static Context wrapContext(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int styleRes = resolveStyleRes(context, attrs, defStyleAttr, defStyleRes);

        // Skips a context that already carries this style, so repeated calls don't nest wrappers.
        boolean isSameStyle = context instanceof ContextThemeWrapper
                && ((ContextThemeWrapper) context).getThemeResId() == styleRes;
        if (styleRes == 0 || isSameStyle) {
            return context;
        }

        Context wrappedContext = new ContextThemeWrapper(context, styleRes);
        // Theme attributes are read from the original context; applyStyle with force true lets
        // them override the overlay's values.
        int themeAttr = resolveThemeAttr(context, attrs);
        if (themeAttr != 0) {
            wrappedContext.getTheme().applyStyle(themeAttr, true);
        }
        return wrappedContext;
    }
}
