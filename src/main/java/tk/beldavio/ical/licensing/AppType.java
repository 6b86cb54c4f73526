/*
 * Works out which edition of the app is running: it uses the build constant when that is set, and
 * otherwise reads the package name suffix on first use and caches the result in a static field.
 */
package tk.beldavio.ical.licensing;

import android.content.Context;

import app.ui2.AppConstants;

public abstract class AppType
{
    /**
     * Starts as the build constant; when that is null, the first getAppType call fills it, so
     * later calls skip the package name check.
     */
    private static TYPE cachedType = AppConstants.APP_TYPE;

    public static TYPE getAppType(Context context)
    {
        if (cachedType == null)
        {
            String packageName = context.getPackageName();
            // Only the suffix is matched: a package ending in "premium" maps to PREMIUM, one
            // ending in "generic" maps to GENERIC, and any other name falls back to FREE.
            if (packageName.endsWith("premium"))
            {
                cachedType = TYPE.PREMIUM;
            }
            else if (packageName.endsWith("generic"))
            {
                cachedType = TYPE.GENERIC;
            }
            else
            {
                cachedType = TYPE.FREE;
            }
        }

        return cachedType;
    }

    public enum TYPE
    {
        FREE,
        PREMIUM,
        GENERIC;
    }
}
