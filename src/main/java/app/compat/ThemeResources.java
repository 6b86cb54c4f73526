/*
 * Static lookups of a resource id against a Context: drawables go through AppCompat's
 * ResourceManagerInternal singleton, and color state lists through ContextCompat.
 */
package app.compat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.content.ContextCompat;

/**
 * Provides access to Theme resources by resource id.
 */
public abstract class ThemeResources {

    public static Drawable getDrawable(Context pContext, int pResId) {
        return ResourceManagerInternal.get().getDrawable(pContext, pResId);
    }

    public static ColorStateList getColorStateList(Context pContext, int pResId) {
        return ContextCompat.getColorStateList(pContext, pResId);
    }


}
