/*
 * Parses HTML to a Spanned, using legacy mode on API 24 and later and the single-argument form
 * below that.
 */
package app.support;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

abstract public class HtmlUtils {
    public static Spanned fromHtml(String html) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
                : Html.fromHtml(html);
    }
}
