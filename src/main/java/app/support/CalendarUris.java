/*
 * Builds and reads Android calendar content URIs. It can append a numeric row id and parse it back
 * from the last path segment. It can also tag a URI with the sync-adapter flag plus an account
 * name and type, and check whether that tag is present. openEvent combines appendId with a view
 * intent for the event.
 */
package app.support;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import provider.BaseProviderHelper;

import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.Event;

public abstract class CalendarUris extends BaseProviderHelper {

    /**
     * Adds three query parameters in order: the sync-adapter flag set to "true", then the account
     * name and the account type. It returns the same builder so calls can be chained, as
     * toSyncAdapterUri does.
     */
    public static Uri.Builder appendAccountParams(Uri.Builder builder, String name, String type) {
        return builder.appendQueryParameter(AndroidCalendar.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(AndroidCalendar.ACCOUNT_NAME, name)
                .appendQueryParameter(AndroidCalendar.ACCOUNT_TYPE, type);
    }

    public static void openEvent(Context context, long eventId) {
        // Any failure is swallowed, for example no activity able to handle the view intent, so
        // opening an event never throws to the caller.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);

            intent.setData(appendId(Event.CONTENT_URI, eventId));
            context.startActivity(intent);
        } catch (Exception ignore) {
            // ignore
        }
    }

    public static long getIdFromUri(Uri uri) {
        try {
            // A URI ending in ".../42" yields 42.
            return Long.parseLong(uri.getLastPathSegment());
        } catch (Exception ignore) {
            // A non-numeric or missing last segment yields 0, so 0 doubles as "no id" for callers.
            return 0;
        }
    }

    public static Uri appendId(Uri uri, long id) {
        return Uri.withAppendedPath(uri, Long.toString(id));
    }

    public static Uri toSyncAdapterUri(Uri uri, String accountName, String accountType) {
        return appendAccountParams(uri.buildUpon(), accountName, accountType).build();
    }

    public static boolean isSyncAdapterUri(Uri uri) {
        // True only when both the account name and account type parameters are present; the
        // sync-adapter flag itself is not checked.
        return !(uri.getQueryParameter(AndroidCalendar.ACCOUNT_NAME) == null || uri.getQueryParameter(AndroidCalendar.ACCOUNT_TYPE) == null);
    }
}
