/*
 * Returns PendingIntent flags: FLAG_UPDATE_CURRENT always, with FLAG_IMMUTABLE added from API 23
 * (M), where that flag exists.
 */
package app.support;

import android.app.PendingIntent;
import android.os.Build;

public abstract class PendingIntentFlags {

    public static int getFlags() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        }

        return PendingIntent.FLAG_UPDATE_CURRENT;
    }
}
