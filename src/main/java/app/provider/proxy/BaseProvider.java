package app.provider.proxy;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import tk.beldavio.ical.model.PreferencesGen;

/**
 * Provides a implementation of the ContentProvider API.
 */
public abstract class BaseProvider {

    /**
     * Creates a {@link BaseProvider} for a {@link ContentProviderClient} using
     * the specified {@code client} and {@code context}.
     *
     * @param client  the client.
     * @param context the context.
     * @return the created BaseProvider
     */
    public static BaseProvider forClient(ContentProviderClient client,
                                         Context context) {
        // Preferences are read once here, so later changes to the log flags do not affect
        // providers already created.
        LogSettings logSettings = LogSettings.fromPreferences(context);
        if (logSettings.isAnyEnabled()) {
            // The logging wrapper is added only when at least one flag is set.
            return new LoggingProvider(new ClientProvider(client), logSettings);
        }

        return new ClientProvider(client);
    }

    /**
     * Creates a {@link BaseProvider} for the {@link ContentResolver} of the
     * specified {@code context}.
     *
     * @param context the context.
     * @return the created BaseProvider
     */
    public static BaseProvider forResolver(Context context) {
        LogSettings logSettings = LogSettings.fromPreferences(context);
        if (logSettings.isAnyEnabled()) {
            return new LoggingProvider(new ResolverProvider(context.getContentResolver()),
                    logSettings);
        }

        return new ResolverProvider(context.getContentResolver());
    }

    /**
     * Apply the list of ContentProviderOperations.
     *
     * @param authority        the authority.
     * @param providerOperatoinList The list of operations.
     * @return The results as array.
     * @see ContentProvider#applyBatch(java.util.ArrayList)
     */
    public abstract ContentProviderResult[] applyBatch(
            String authority, ArrayList<ContentProviderOperation> providerOperatoinList);

    /**
     * Counts the result of a batch operation list. The result has the form
     * [SUCCESSFUL, AFFECTED, ERRORS].
     *
     * @param authority        the authority.
     * @param providerOperatoinList The operation list list.
     * @return the batch result: [SUCCESSFUL, AFFECTED, ERRORS].
     */
    public int[] countBatchResults(String authority,
                                   ArrayList<ContentProviderOperation> providerOperatoinList) {
        // Dispatches virtually, so wrappers such as LoggingProvider and AccountProvider see the
        // batch. ClientProvider and ResolverProvider return an empty array for an empty list,
        // which gives [0, 0, 0].
        ContentProviderResult[] result = applyBatch(authority, providerOperatoinList);

        int affected = 0;
        int error = 0;
        int successful = 0;

        // successful + error always equals the number of results. successful counts results, not
        // rows, while affected counts rows.
        for (ContentProviderResult contentProviderResult : result) {
            // count is an Integer that is unboxed below, so only non-null counts are summed.
            if (contentProviderResult.count != null) {
                affected += contentProviderResult.count;

                // An update or delete that matched no row counts as an error.
                if (contentProviderResult.count > 0) {
                    successful++;
                } else {
                    error++;
                }
            } else if (contentProviderResult.uri != null) {
                affected++;
                successful++;
            } else {
                // A result without count and uri is counted as affected and as error.
                affected++;
                error++;
            }
        }

        // Example: results with count 2, count 0, a uri, and neither give successful 2, affected
        // 4, error 2, returned as [2, 4, 2].
        return new int[]{successful, affected, error};
    }

    /**
     * Deletes the rows of the given {@code uri} that match the selection.
     *
     * @see ContentProvider#delete(Uri, String, String[])
     */
    public abstract int delete(Uri uri, String selection, String[] selectionArgs);

    /**
     * Inserts the {@code values} at the given {@code uri}.
     *
     * @see ContentProvider#insert(Uri, ContentValues)
     */
    public abstract Uri insert(Uri uri, ContentValues values);

    /**
     * Creates a ContentProviderOperation.Builder suitable for building a
     * delete operation for the given {@code uri}.
     *
     * @param uri the uri.
     * @return a ContentProviderOperation.Builder.
     * @see ContentProviderOperation#newDelete(Uri)
     */
    public Builder newDeleteBuilder(Uri uri) {
        return ContentProviderOperation.newDelete(uri);
    }

    /**
     * Creates a ContentProviderOperation.Builder suitable for building a insert
     * operation for the given {@code uri}.
     *
     * @param uri the uri.
     * @return a ContentProviderOperation.Builder.
     * @see ContentProviderOperation#newInsert(Uri)
     */
    public Builder newInsertBuilder(Uri uri) {
        return ContentProviderOperation.newInsert(uri);
    }

    /**
     * Creates a ContentProviderOperation.Builder suitable for building a
     * update operation for the given {@code uri}.
     *
     * @param uri the uri.
     * @return a ContentProviderOperation.Builder.
     * @see ContentProviderOperation#newUpdate(Uri)
     */
    public Builder newUpdateBuilder(Uri uri) {
        return ContentProviderOperation.newUpdate(uri);
    }

    /**
     * Queries the rows of the given {@code uri} that match the selection.
     *
     * @see ContentProvider#query(Uri, String[], String, String[], String)
     */
    public abstract Cursor query(Uri uri, String[] projection, String selection,
                                 String[] selectionArgs, String sortOrder);

    /**
     * Updates the rows of the given {@code uri} that match the selection.
     *
     * @see ContentProvider#update(Uri, ContentValues, String, String[])
     */
    public abstract int update(Uri uri, ContentValues values, String selection,
                               String[] selectionArgs);

    /**
     * A snapshot of three flags, each of which switches LoggingProvider output for one URI type.
     */
    public static class LogSettings {

        public boolean logEvents;
        public boolean logReminders;
        public boolean logParticipants;

        public static LogSettings fromPreferences(Context context) {
            PreferencesGen preferences = PreferencesGen.getInstance(context);
            LogSettings logSettings = new LogSettings();

            logSettings.logEvents = preferences.isLogEvents();
            logSettings.logReminders = preferences.isLogReminders();
            logSettings.logParticipants = preferences.isLogParticipants();

            return logSettings;
        }

        /**
         * False means forClient and forResolver skip the LoggingProvider wrapper.
         */
        public boolean isAnyEnabled() {
            return logEvents || logReminders || logParticipants;
        }
    }
}
