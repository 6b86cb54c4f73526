/*
 * Color helpers: pick black or white text for a background, and force an ARGB color to full
 * opacity.
 */
package app.support;

import android.graphics.Color;

abstract public class ColorUtils {
  public static int contrastingTextColor(int backgroundColor) {
    int red = Color.red(backgroundColor);
    int green = Color.green(backgroundColor);
    int blue = Color.blue(backgroundColor);
    // A weighted channel sum, e.g. yellow (255,255,0) gives about 226, which is above 186, so the
    // text is black.
    double lightness = ((0.299 * red) + (0.587 * green) + (0.114 * blue));
    return lightness > 186 ? Color.BLACK : Color.WHITE;
  }

  public static int makeOpaque(int onceTransparent) {
    return Color.argb(255, Color.red(onceTransparent), Color.green(onceTransparent), Color.blue(onceTransparent));
  }
}
