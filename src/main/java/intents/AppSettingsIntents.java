package intents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import app.support.ShareIntents;

/**
 * Intents that leave the app: its page in the system settings, a web address, shared text, and the
 * way back to the start screen.
 */
public final class AppSettingsIntents {

    private AppSettingsIntents() {
    }

    /**
     * The system settings page of the given package, where its permissions are granted.
     */
    public static Intent forPackage(String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", packageName, null));
        return intent;
    }

    public static void openAppSettings(Activity activity) {
        activity.startActivity(forPackage(activity.getPackageName()));
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Offers the text to the apps that can send it.
     */
    public static void sendText(Context context, String text) {
        Intent intent = Intent.createChooser(ShareIntents.buildShareIntent(null, null, text), null);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * An activity reopened from the recent apps list has lost the state it was started with: it
     * starts the target activity instead, finishes, and returns true.
     */
    public static boolean shouldRedirect(Activity activity, Class<? extends Activity> target) {
        if ((activity.getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            return false;
        }
        Intent intent = new Intent(activity, target);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
        return true;
    }
}
