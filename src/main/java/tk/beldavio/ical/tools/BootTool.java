package tk.beldavio.ical.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.SystemClock;

import tk.beldavio.ical.model.PreferencesGen;

/**
 * Tools for determining whether a boot call was missed.
 */
public abstract class BootTool {

    public enum TYPE {
        /**
         * Boot was called normal.
         */
        BOOT_CALLED,

        /**
         * The application was updated after the last boot call.
         */
        BOOT_MISSED_UPDATE,

        /**
         * The system was booted after the last boot call.
         */
        BOOT_MISSED_SYSTEM_BOOT,

        /**
         * Checking results in an exception, so don't know if something happened.
         */
        BOOT_CHECKING_FAILED,
    }

    /**
     * Compares the last boot call with the system boot time and the last
     * update time of the application.
     */
    public static TYPE checkBootType(Context c, boolean checkSystemReboot, boolean checkUpdate) {
        try {
            final PreferencesGen prefs = PreferencesGen.getInstance(c);
            final long lastUsed = prefs.getLastBoot();

            // currentTimeMillis minus elapsedRealtime gives the wall-clock time of the system
            // boot. For example, at 1,000,000 ms with 300,000 ms since boot, the boot was at
            // 700,000, so a last boot call at 600,000 was missed. A missed system boot wins over
            // the update check.
            if (!checkSystemReboot || !(lastUsed < System.currentTimeMillis() - SystemClock.elapsedRealtime())) {
                if (checkUpdate) {
                    try {
                        final PackageInfo info = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);

                        if (info != null) {
                            // An update installed after the last recorded boot call counts as
                            // missed. A null PackageInfo or a failing lookup gives
                            // BOOT_CHECKING_FAILED.
                            if (lastUsed < info.lastUpdateTime) {
                                return TYPE.BOOT_MISSED_UPDATE;
                            }
                        } else {
                            return TYPE.BOOT_CHECKING_FAILED;
                        }
                    } catch (Exception e) {
                        return TYPE.BOOT_CHECKING_FAILED;
                    }
                }

                return TYPE.BOOT_CALLED;
            } else {
                return TYPE.BOOT_MISSED_SYSTEM_BOOT;
            }
        } catch (Exception e) {
            return TYPE.BOOT_CHECKING_FAILED;
        }
    }

    public static TYPE checkBootTypeDefault(Context c) {
        return checkBootType(c, true, true);
    }
}
