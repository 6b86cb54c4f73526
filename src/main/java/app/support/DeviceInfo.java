/*
 * Builds a plain-text device report and detects vendor power-management screens. Each vendor check
 * first looks for the vendor name in the lower-cased manufacturer string, then tests whether an
 * explicit component resolves to an activity, returning false on any exception.
 */
package app.support;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Date;

import app.version.AppVersionInfo;

public abstract class DeviceInfo {
  private static boolean hasComponent(Context context, ComponentName componentName) {
    Intent intent = new Intent();
    intent.setComponent(componentName);
    // resolveActivityInfo returns null when no installed activity matches the component, so a
    // non-null result means the screen exists on this device.
    return intent.resolveActivityInfo(context.getPackageManager(), 0) != null;
  }

  /**
   * Writes one "Key: value" line per field, then the app version description, then a blank line.
   * The anonymous AppVersionInfo reports the date and time of the call as its build info.
   */
  public static StringBuilder buildDeviceInfo(Context context) {
    return new StringBuilder().append("Android-SDK-Version: ").append(android.os.Build.VERSION.SDK_INT).append("\n")
            .append("Package: ").append(context.getPackageName()).append("\n").append("Model: ").append(
                    Build.MODEL).append("\n").append("Manufacturer: ").append(Build.MANUFACTURER).append(
                    "\n").append("Brand: ").append(Build.BRAND).append("\n").append("Device: ")
            .append(Build.DEVICE).append("\n").append(AppVersionInfo.describeVersion(context,
                    new AppVersionInfo() {
                      @Override
                      public String getBuildInfo() {
                        return new Date().toString();
                      }
                    })).append("\n").append("\n");
  }

  public static boolean hasHuaweiProtectActivity(Context context) {
    if (!Build.MANUFACTURER.toLowerCase().contains("huawei")) {
      return false;
    }

    try {
      return hasComponent(context, new ComponentName("com.huawei.systemmanager",
              "com.huawei.systemmanager.optimize.process.ProtectActivity"));
    } catch (Exception ignored) {
      return false;
    }
  }

  public static boolean hasXiaomiAutoStartActivity(Context context) {
    if (!Build.MANUFACTURER.toLowerCase().contains("xiaomi")) {
      return false;
    }

    try {
      return hasComponent(context, new ComponentName("com.miui.securitycenter",
              "com.miui.permcenter.autostart.AutoStartManagementActivity"));
    } catch (Exception ignored) {
      return false;
    }
  }
}
