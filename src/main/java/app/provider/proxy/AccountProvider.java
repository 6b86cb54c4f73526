package app.provider.proxy;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import tk.beldavio.ical.model.models.AndroidCalendar;

import app.support.CalendarUris;

/**
 * Provides the {@link BaseProvider} for sync adapter accounts.
 */
public class AccountProvider extends ProviderDelegate {
    private String accountName;
    private String accountType;

    /**
     * Constructs an AccountProvider with the specified {@link Account}.
     * <p/>
     * Note that the delegate can be itself a ProviderDelegate.
     *
     * @param provider the content provider.
     * @param account  the account
     */
    public AccountProvider(BaseProvider provider, Account account) {
        // Only the name and type are copied; a null account throws here.
        super(provider);
        accountName = account.name;
        accountType = account.type;
    }

    /**
     * Constructs an AccountProvider with the specified {@code accountName} and {@code accountType}.
     * <p/>
     * Note that the delegate can be itself a ProviderDelegate.
     *
     * @param provider    the provider.
     * @param accountName thr account name
     * @param accountType the account type.
     */
    public AccountProvider(BaseProvider provider, String accountName, String accountType) {
        super(provider);
        this.accountName = accountName;
        this.accountType = accountType;
    }

    /**
     * Constructs an AccountProvider with the {@link Account} of the specified {@code calendar}.
     * <p/>
     * Note that the delegate can be itself a ProviderDelegate.
     *
     * @param provider the provider.
     * @param calendar the calendar.
     */
    public AccountProvider(BaseProvider provider, AndroidCalendar calendar) {
        super(provider);
        accountName = calendar.getAccountName();
        accountType = calendar.getAccountType();
    }

    /**
     * Batch operations are not rewritten here, because their URIs are fixed when they are built.
     * They reach the account only if they were created through this provider's builder methods.
     */
    @Override
    public ContentProviderResult[] applyBatch(String authority, ArrayList<ContentProviderOperation> operations) {
        return super.applyBatch(authority, operations);
    }

    /**
     * Each single call rewrites the URI before forwarding, so the delegate only ever sees the sync
     * adapter URI.
     */
    @Override
    public int delete(Uri uri, String where, String[] selectionArgs) {
        return super.delete(toAccountUri(uri), where, selectionArgs);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return super.insert(toAccountUri(uri), values);
    }

    /**
     * Builders get the rewritten URI so that operations later passed to applyBatch target this
     * account.
     */
    @Override
    public Builder newDeleteBuilder(Uri uri) {
        return super.newDeleteBuilder(toAccountUri(uri));
    }

    @Override
    public Builder newInsertBuilder(Uri uri) {
        return super.newInsertBuilder(toAccountUri(uri));
    }

    @Override
    public Builder newUpdateBuilder(Uri uri) {
        return super.newUpdateBuilder(toAccountUri(uri));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return super.query(toAccountUri(uri), projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return super.update(toAccountUri(uri), values, selection, selectionArgs);
    }

    /**
     * Converts the specified {@code uri} to a uri for the account of this
     * AccountProvider.
     *
     * @param uri the uri to convert.
     * @return the converted uri.
     */
    public Uri toAccountUri(Uri uri) {
        // accountName and accountType are set only in the constructors, so every call uses the
        // same account.
        return CalendarUris.toSyncAdapterUri(uri, accountName, accountType);
    }
}
