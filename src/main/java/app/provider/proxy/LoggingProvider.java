/*
 * Wraps another BaseProvider and writes an SLF4J info line for each delete, insert, update and
 * batch operation whose URI path falls under an area enabled in the LogSettings, then forwards the
 * call unchanged to the delegate. isLoggable is the one filter shared by all overrides; query is
 * not overridden, so reads pass through without logging.
 */
package app.provider.proxy;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.ical.model.models.Attendee;
import tk.beldavio.ical.model.models.Event;
import tk.beldavio.ical.model.models.Reminder;

/**
 * Logs the operations on event, reminder and attendee URIs that are enabled
 * in the {@link BaseProvider.LogSettings} before delegating them.
 */
public class LoggingProvider extends ProviderDelegate {

    private static final Logger logger = LoggerFactory.getLogger("tk.beldavio.ical.tools.content.LoggingContentProvider");
    /**
     * The flags are read on every call, not copied; forClient and forResolver build a fresh
     * LogSettings from preferences, so a preference change shows up only in providers created
     * afterwards.
     */
    private final BaseProvider.LogSettings settings;

    public LoggingProvider(BaseProvider baseContentProvider, BaseProvider.LogSettings settings) {
        super(baseContentProvider);
        this.settings = settings;
    }

    private boolean isLoggable(Uri uri) {
        String path = uri.getPath();

        // A URI without a path, such as an opaque one, is never logged.
        if (path == null) {
            return false;
        }

        // A plain string-prefix test: any path that begins with the event content path, such as
        // that path followed by a row id segment, matches.
        if (settings.logEvents && path.startsWith(Event.CONTENT_URI.getPath())) {
            return true;
        }

        if (settings.logReminders && path.startsWith(Reminder.CONTENT_URI.getPath())) {
            return true;
        }

        if (settings.logParticipants && path.startsWith(Attendee.CONTENT_URI.getPath())) {
            return true;
        }

        return false;
    }

    @Override
    public ContentProviderResult[] applyBatch(String authority,
                                               ArrayList<ContentProviderOperation> operations) {
        // Each loggable operation is logged before the whole list is forwarded, so a batch that
        // later fails still leaves its log lines; the list must not be null here.
        for (ContentProviderOperation operation : operations) {
            if (isLoggable(operation.getUri())) {
                logger.info("[Batch] URI: [{}], ", operation.getUri());
            }
        }

        return super.applyBatch(authority, operations);
    }

    @Override
    public int[] countBatchResults(String authority,
                                   ArrayList<ContentProviderOperation> providerOperatoinList) {
        // super.countBatchResults calls this.applyBatch, so each loggable operation is logged
        // twice: once here and once as [Batch].
        for (ContentProviderOperation operation : providerOperatoinList) {
            if (isLoggable(operation.getUri())) {
                logger.info("[BatchInfo] URI: [{}]", operation.getUri());
            }
        }

        return super.countBatchResults(authority, providerOperatoinList);
    }

    @Override
    public int delete(Uri uri, String where, String[] selectionArgs) {
        if (isLoggable(uri)) {
            // The three values go in an Object array to fill the placeholders; a null
            // selectionArgs prints as null.
            logger.info("[Delete] URI: [{}], SELECTION: [{}], ARGS: {}",
                    new Object[]{uri, where, Arrays.toString(selectionArgs)});
        }

        return super.delete(uri, where, selectionArgs);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (isLoggable(uri)) {
            logger.info("[Insert] URI: [{}]\nContentValues:\n{}", uri, values);
        }

        return super.insert(uri, values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        if (isLoggable(uri)) {
            logger.info("[Update] URI: [{}], SELECTION: [{}], ARGS: {}\nContentValues:\n{}",
                    new Object[]{uri, selection, Arrays.toString(selectionArgs), values});
        }

        return super.update(uri, values, selection, selectionArgs);
    }
}
