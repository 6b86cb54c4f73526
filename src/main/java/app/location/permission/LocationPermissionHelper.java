/*
 * Gates an action behind the location permissions and an enabled location provider, for a hosting
 * fragment that must forward its permission and activity results here. runWithPermissions either
 * runs the action at once or requests permissions and keeps the action. handlePermissionsResult
 * then checks the grants, and on success ensureLocationEnabled either runs the action or sends the
 * user to location settings. handleActivityResult picks up returns from those settings screens and
 * retries, and each handler returns true only for its own request codes.
 */
package app.location.permission;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.List;

import intents.AppSettingsIntents;
import app.resources.ResourceIds;
import app.support.DialogFactory;

/**
 * Requests the location permissions and makes sure a location provider is enabled
 * before running a pending action.
 */
public class LocationPermissionHelper {
    /**
     * Set only on the permission-request path and run later from the result handlers.
     */
    private Runnable pendingAction;
    /**
     * The three request codes differ so each returning result can be routed to the right branch.
     */
    public static int PERMISSION_REQUEST_CODE = 254;
    public static int LOCATION_SETTINGS_REQUEST_CODE = 253;
    public static int APP_SETTINGS_REQUEST_CODE = 252;
    private Fragment fragment;

    public LocationPermissionHelper(Fragment fragment) {
        this.fragment = fragment;
    }

    private void ensureLocationEnabled() {
        LocationManager locationManager = (LocationManager)fragment.getContext().getSystemService(Context.LOCATION_SERVICE);
        // getProviders(true) lists only enabled providers, so an empty list means location is off
        // and the user is sent to the system location settings instead of running the action.
        List<String> providers = locationManager.getProviders(true);
        if (providers == null || providers.size() == 0) {
            Intent locationSettingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

            fragment.startActivityForResult(locationSettingsIntent, LOCATION_SETTINGS_REQUEST_CODE);
        } else {
            pendingAction.run();
        }
    }

    /**
     * Runs the given pending action after ensuring the proper permissions have been requested
     *
     * @param pendingAction action to run
     */
    public void runWithPermissions(Runnable pendingAction) {
        String[] permissions = requiredPermissions();

        // Below Android M nothing is requested, so the action runs immediately.
        if (permissions.length == 0) {
            pendingAction.run();
        } else {
            fragment.requestPermissions(permissions, PERMISSION_REQUEST_CODE);
            this.pendingAction = pendingAction;
        }
    }

    public boolean hasPermissions() {
        for (String perm : requiredPermissions()) {
            // Returns false on the first missing permission; below Android M the list is empty, so
            // the loop is skipped and the result is true.
            if (ContextCompat.checkSelfPermission(fragment.getContext(), perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    public boolean handleActivityResult(int requestCode, int resultCode) {
        // resultCode is ignored; the providers are checked again, and if location is still off the
        // action is not run, though the code is still reported as handled.
        if (requestCode == LOCATION_SETTINGS_REQUEST_CODE) {
            LocationManager locationManager = (LocationManager)fragment.getContext().getSystemService(Context.LOCATION_SERVICE);

            if (locationManager != null) {
                List<String> providers = locationManager.getProviders(true);
                if (providers != null && providers.size() > 0) {
                    pendingAction.run();
                }
            }

            return true;
        } else if (requestCode == APP_SETTINGS_REQUEST_CODE) {
            // Only the coarse permission is rechecked before moving on to the provider check.
            if (ContextCompat.checkSelfPermission(fragment.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                ensureLocationEnabled();
            }

            return true;
        }

        return false;
    }

    public boolean handlePermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // A null or empty result array is consumed without running the action or showing the
            // dialog.
            if (grantResults == null || grantResults.length < 1) {
                return true;
            } else {
                boolean granted = true;

                for (int permission : grantResults) {
                    if (permission != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }

                if (granted) {
                    ensureLocationEnabled();
                    return true;
                }
            }

            // Reached when any permission was denied; the settings button opens the app's settings
            // page, and its return is handled under APP_SETTINGS_REQUEST_CODE.
            DialogFactory.showCustomDialog(fragment.getContext(),
                    ResourceIds.locationPermissionTitle,
                    ResourceIds.locationPermissionMessage,
                    ResourceIds.settingsButton,
                    ResourceIds.dismissButton,
                    this::openAppSettings,
                    null);

            return true;
        } else {
            return false;
        }
    }

    private void openAppSettings(DialogInterface dialogInterface, int i) {
        Intent appSettingsIntent = AppSettingsIntents.forPackage(fragment.getContext().getPackageName());

        fragment.startActivityForResult(appSettingsIntent, APP_SETTINGS_REQUEST_CODE);
    }

    private String[] requiredPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return new String[0];
        }

        // For example SDK 29 asks for three permissions including background location, SDK 28 for
        // two, and SDK 22 for none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
        } else {
            return new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
        }
    }
}
