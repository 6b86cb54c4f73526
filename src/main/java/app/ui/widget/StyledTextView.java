/*
 * Text view that sets its line height from a text-appearance style. The theme can switch the
 * feature off with a boolean attribute that defaults to true. At construction, the context is
 * first wrapped in a theme overlay. A line height set directly on the view then takes precedence;
 * only without one is the line height of the view's textAppearance style applied.
 * setTextAppearance applies the new style's line height whenever the feature is enabled.
 */
package app.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.resources.AttrIds;
import app.resources.StyleableIds;

import ui.theme.ThemeOverlay;

import themeutil.DimensionResolver;
import themeutil.ThemeAttributes;

/**
 * Handles extended theme related attributes.
 */

public class StyledTextView extends AppCompatTextView {

    public StyledTextView(Context context, AttributeSet attrs) {
        // Delegates with the platform text view style as the default style attribute.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    private void applyLineHeight(Resources.Theme theme, int lineHeightStyleResId) {
        // lineHeight is -1 when neither attribute resolves, and only a value of zero or more is
        // applied.
        TypedArray lineHeightAttrs = theme.obtainStyledAttributes(lineHeightStyleResId, StyleableIds.textAppearance);
        final int lineHeight = resolveFirstDimension(getContext(), lineHeightAttrs,
                StyleableIds.textAppearanceLineHeight, StyleableIds.textAppearanceLineHeightFallback);
        lineHeightAttrs.recycle();
        if (lineHeight >= 0) {
            setLineHeight(lineHeight);
        }
    }

    private static int findLineHeightResId(Resources.Theme theme, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray curAttrs = theme.obtainStyledAttributes(attrs, StyleableIds.textView, defStyleAttr, defStyleRes);
        // -1 means the view has no textAppearance reference, and initLineHeight then skips it.
        int lineHeightStyleResId = curAttrs.getResourceId(StyleableIds.textViewTextAppearance, -1);
        curAttrs.recycle();
        return lineHeightStyleResId;
    }

    private void initLineHeight(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        final Context context = getContext();
        if (!isLineHeightEnabled(context)) {
            return;
        }
        Resources.Theme theme = context.getTheme();
        // An explicit line height on the view wins, so the appearance value is never applied on
        // top of it.
        if (hasLineHeightAttr(context, theme, attrs, defStyleAttr, defStyleRes)) {
            return;
        }
        int lineHeightStyleResId = findLineHeightResId(theme, attrs, defStyleAttr, defStyleRes);
        if (lineHeightStyleResId != -1) {
            applyLineHeight(theme, lineHeightStyleResId);
        }
    }

    private static int resolveFirstDimension(Context context, TypedArray a, int... attrIds) {
        int attrResolved = -1;
        // The loop stops at the first attribute that resolves to zero or more. For example, if the
        // main id gives -1, the fallback id is tried; if both give -1, the result is -1.
        for (int i = 0; i < attrIds.length && attrResolved < 0; i++) {
            int attrId = attrIds[i];
            attrResolved = DimensionResolver.resolveDimension(context, a, attrId, -1);
        }
        return attrResolved;
    }

    private static boolean hasLineHeightAttr(Context context, Resources.Theme theme, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray textAppearanceAttrs = theme.obtainStyledAttributes(attrs, StyleableIds.textView, defStyleAttr, defStyleRes);
        int attrResolved = resolveFirstDimension(context, textAppearanceAttrs,
                StyleableIds.textViewLineHeight, StyleableIds.textViewLineHeightFallback);
        textAppearanceAttrs.recycle();
        return attrResolved != -1;
    }

    private static boolean isLineHeightEnabled(Context context) {
        // Defaults to true when the theme does not define the flag.
        return ThemeAttributes.resolveBoolean(context, AttrIds.lineHeightEnabled, true);
    }

    @Override
    public void setTextAppearance(Context context, int resId) {
        // The base appearance is applied first, then its line height overrides it. Unlike
        // construction, an explicit view line height is not checked here.
        super.setTextAppearance(context, resId);
        if (!isLineHeightEnabled(context)) {
            return;
        }
        applyLineHeight(context.getTheme(), resId);
    }

    public StyledTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        // The superclass receives the overlay-wrapped context, and defStyleRes is 0 both here and
        // in initLineHeight.
        super(ThemeOverlay.wrapContext(context, attrs, defStyleAttr, 0), attrs, defStyleAttr);
        // Runs after super so that getContext() inside initLineHeight returns the wrapped context.
        initLineHeight(attrs, defStyleAttr, 0);
    }

}
