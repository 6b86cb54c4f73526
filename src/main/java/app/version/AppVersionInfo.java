/*
 * Builds a display string from the installed package's version name and code plus the build info
 * that each subclass supplies through getBuildInfo.
 */
package app.version;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import app.resources.StringIds;

public abstract class AppVersionInfo {
    public static String describeVersion(Context context, AppVersionInfo appVersion) {
        try {
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // getLongVersionCode exists only from Android P onward, so older releases read the int
            // versionCode field.
            long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? pkgInfo.getLongVersionCode()
                    : pkgInfo.versionCode;

            return context.getString(StringIds.versionFormat,
                    pkgInfo.versionName, versionCode, appVersion.getBuildInfo());
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be found, callers receive null rather than a string.
            return null;
        }
    }

    abstract public String getBuildInfo();
}
