package app.provider.proxy;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Provides the standard delegate mechanism.
 *
 * @see BaseProvider
 */
public abstract class ProviderDelegate extends BaseProvider {
    /**
     * The next provider in the chain. It is set once and never checked for null, so every
     * forwarding method needs a non-null provider.
     */
    private BaseProvider delegate;

    /**
     * Constructs a ProviderDelegate, using the specified {@link BaseProvider}
     * as delegate.
     * <p/>
     * Note that the delegate can be itself a ProviderDelegate.
     *
     * @param provider the provider
     */
    public ProviderDelegate(BaseProvider provider) {
        this.delegate = provider;
    }

    /**
     * Builders and countBatchResults are not forwarded. Builders come from BaseProvider, and
     * countBatchResults calls this object's applyBatch, so subclass overrides still take part.
     */
    @Override
    public ContentProviderResult[] applyBatch(String authority,
                                               ArrayList<ContentProviderOperation> operations) {
        return delegate.applyBatch(authority, operations);
    }

    @Override
    public int delete(Uri uri, String where, String[] selectionArgs) {
        return delegate.delete(uri, where, selectionArgs);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return delegate.insert(uri, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return delegate.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return delegate.update(uri, values, selection, selectionArgs);
    }
}
