/*
 * Adapts a ContentProviderClient to BaseProvider: single-row calls go straight to the client and
 * wrap a RemoteException in a RuntimeException, while applyBatch hands the list to
 * BatchUtils.applyInBatches, which feeds chunks of at most BATCH_SIZE to the batchApplier field.
 */
package app.provider.proxy;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * Provides the {@link BaseProvider} for {@link ContentProviderClient}.
 */
public class ClientProvider extends BaseProvider {

    private ContentProviderClient client;
    /**
     * Runs one chunk; the authority is dropped because ContentProviderClient.applyBatch takes only
     * the operations, the client being bound to its provider already.
     */
    private BatchUtils.BatchApplier batchApplier = new BatchUtils.BatchApplier() {

        @Override
        public ContentProviderResult[] applyBatch(String authority,
                                                  ArrayList<ContentProviderOperation> operations) {
            try {
                return getClient(ClientProvider.this).applyBatch(operations);
            } catch (RemoteException | OperationApplicationException e) {
                // The checked exception leaves unwrapped, unlike the single-row calls; chunks
                // applied before the failing one are not undone here.
                throw rethrowUnchecked(e);
            }
        }

        // Rethrows the checked exception unchanged.
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
            // T is inferred as unchecked at the call site, so no throws clause is needed; the
            // method never returns, and its return type only lets callers write throw.
            throw (T) thrown;
        }
    };

    protected ClientProvider(ContentProviderClient client) {
        this.client = client;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            return client.delete(uri, selection, selectionArgs);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        try {
            return client.insert(uri, values);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        try {
            return client.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        try {
            return client.update(uri, values, selection, selectionArgs);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    static ContentProviderClient getClient(ClientProvider clientContentProvider) {
        return clientContentProvider.client;
    }

    @Override
    public ContentProviderResult[] applyBatch(final String authority,
                                               final ArrayList<ContentProviderOperation> operations) {
        // With 600 operations, chunks of 250, 250 and 100 are applied and their results returned
        // in input order; a null or empty list yields an empty array without touching the client.
        return BatchUtils.applyInBatches(authority, operations, batchApplier);
    }
}
