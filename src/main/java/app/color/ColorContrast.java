/*
 * Blends a surface color over a base color by an alpha that grows logarithmically with elevation,
 * optionally adding a faint overlay tint. The Context constructor reads an on/off flag and three
 * colors from theme attributes, plus the display density, and passes them to the explicit
 * constructor. applyOverlay is the guarded entry point: it blends only when enabled and the color,
 * with alpha forced to 255, equals opaqueAlpha. blendOverlay does the blending and gets its weight
 * from calculateOverlayAlpha.
 */
package app.color;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import app.colors.ColorLayers;
import app.resources.AttrResolver;
import app.resources.AttrIds;

public class ColorContrast {
    private final boolean enabled;
    private final float density;
    private final int opaqueAlpha;
    private final int surfaceColor;
    private final int overlayColor;

    /**
     * 2% of 255 is 5.1, which rounds to 5.
     */
    private static final int MIN_CONTRAST_ALPHA = (int) Math.round(255 * .02);

    public ColorContrast(Context context) {
        this(AttrResolver.resolveBoolean(context, AttrIds.overlayEnabled, false), ColorLayers.resolveColor(context, AttrIds.overlaySurfaceColor, 0),
                ColorLayers.resolveColor(context, AttrIds.overlayColor, 0), ColorLayers.resolveColor(context, AttrIds.opaqueColor, 0), context.getResources().getDisplayMetrics().density);
    }

    public ColorContrast(boolean enabled, int surfaceColor, int overlayColor, int opaqueAlpha, float density) {
        this.enabled = enabled;
        this.surfaceColor = surfaceColor;
        this.overlayColor = overlayColor;
        this.opaqueAlpha = opaqueAlpha;
        this.density = density;
    }

    public float calculateOverlayAlpha(float elevation) {
        // A non-positive density or elevation means no overlay, and this also keeps the division
        // below from dividing by zero.
        if (density <= 0.0f || elevation <= 0.0f) {
            return 0.0f;
        }
        // Example: when elevation equals density, log1p(1) is about 0.693, so 4.5 * 0.693 + 2 is
        // about 5.12, giving an alpha of about 0.051. The min caps the result at 1.
        return Math.min(((4.5f * (float) Math.log1p(elevation / density)) + 2.0f) / 100.0f, 1.0f);
    }

    public int blendOverlay(int color, float elevation) {
        float overlayAlpha = calculateOverlayAlpha(elevation);
        int alpha = Color.alpha(color);

        // The color is made fully opaque for the blend, and its original alpha is put back on
        // return, so the caller's transparency survives unchanged.
        int blended = ColorLayers.layer(ColorUtils.setAlphaComponent(color, 255), surfaceColor, overlayAlpha);
        // The tint is added only when some elevation overlay applies and an overlay color is set,
        // and always at the fixed MIN_CONTRAST_ALPHA.
        if (overlayAlpha > 0.0f && overlayColor != 0) {
            blended = ColorLayers.composite(blended, ColorUtils.setAlphaComponent(overlayColor, MIN_CONTRAST_ALPHA));
        }

        return ColorUtils.setAlphaComponent(blended, alpha);
    }

    public int applyOverlay(int color, float elevation) {
        if (enabled && hasOpaqueAlpha(color)) {
            return blendOverlay(color, elevation);
        }
        return color;
    }

    public boolean isEnabled() {
        return enabled;
    }

    private boolean hasOpaqueAlpha(int color) {
        return ColorUtils.setAlphaComponent(color, 255) == opaqueAlpha;
    }
}
