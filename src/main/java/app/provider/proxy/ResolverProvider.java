/*
 * Adapts the app's ContentResolver to BaseProvider: single-row calls go straight to the resolver,
 * which throws no checked exception for them, while applyBatch routes the list through
 * BatchUtils.applyInBatches in chunks of at most BATCH_SIZE.
 */
package app.provider.proxy;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * Provides the {@link BaseProvider} for {@link ContentResolver}.
 */
public class ResolverProvider extends BaseProvider {

    private ContentResolver resolver;
    private BatchUtils.BatchApplier batchApplier = new BatchUtils.BatchApplier() {

        @Override
        public ContentProviderResult[] applyBatch(String authority,
                                                  ArrayList<ContentProviderOperation> operations) {
            try {
                // Unlike the client variant, the authority is needed here because
                // ContentResolver.applyBatch picks the target provider by authority, so each chunk
                // goes to the provider named by the caller.
                return getResolver(ResolverProvider.this).applyBatch(authority, operations);
            } catch (RemoteException | OperationApplicationException e) {
                // RemoteException or OperationApplicationException propagates unwrapped through
                // the generic rethrow below; chunks already applied are not undone.
                throw rethrowUnchecked(e);
            }
        }

        // Rethrows the checked exception unchanged.
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
            throw (T) thrown;
        }
    };

    /**
     * Protected, so reachable from this package and subclasses; BaseProvider.forResolver builds it
     * from the context's resolver, wrapped in a LoggingProvider when any log flag is set.
     */
    protected ResolverProvider(ContentResolver resolver) {
        this.resolver = resolver;
    }

    static ContentResolver getResolver(ResolverProvider resolverProvider) {
        return resolverProvider.resolver;
    }

    @Override
    public ContentProviderResult[] applyBatch(final String authority,
                                               final ArrayList<ContentProviderOperation> operations) {
        return BatchUtils.applyInBatches(authority, operations, batchApplier);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return resolver.delete(uri, selection, selectionArgs);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return resolver.insert(uri, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return resolver.update(uri, values, selection, selectionArgs);
    }
}
