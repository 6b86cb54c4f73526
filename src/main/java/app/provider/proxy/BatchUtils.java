package app.provider.proxy;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides batch utilities.
 */
public abstract class BatchUtils {

    /**
     * The maximum number of operations applied in one batch.
     */
    public static final int BATCH_SIZE = 250;

    /**
     * Applies the batch in smaller batches of {@value #BATCH_SIZE}.
     *
     * @param authority   the authority
     * @param operations  the operations
     * @param batchParent the matching BatchApplier
     * @return the ContentProviderResult
     */
    public static ContentProviderResult[] applyInBatches(String authority,
                                                         ArrayList<ContentProviderOperation> operations, BatchApplier batchParent) {
        // A null or empty list returns an empty array without calling the applier.
        if (operations == null || operations.isEmpty()) {
            return new ContentProviderResult[0];
        }
        int size = operations.size();
        // Up to 250 operations go through as one call that uses the caller's own list.
        if (size <= BATCH_SIZE) {
            return batchParent.applyBatch(authority, operations);
        }

        // Example: 600 operations are applied as 250, 250 and 100. An exception from a later chunk
        // propagates after the earlier chunks have already been applied.
        List<ContentProviderResult> results = new ArrayList<>(size);
        ArrayList<ContentProviderOperation> currentBatch = new ArrayList<>();
        int last = size - 1;
        for (int i = 0; i < size; i++) {
            ContentProviderOperation operation = operations.get(i);
            currentBatch.add(operation);

            if (currentBatch.size() == BATCH_SIZE || i == last) {
                ContentProviderResult[] currentBatchResults = batchParent.applyBatch(authority, currentBatch);
                // A null or empty chunk result adds nothing, so the returned array can be shorter
                // than the operation list.
                if (currentBatchResults != null && currentBatchResults.length > 0) {
                    for (ContentProviderResult currentBatchResult : currentBatchResults) {
                        results.add(currentBatchResult);
                    }
                }

                // A fresh list is used instead of clear(), so a list already passed to applyBatch
                // is never changed afterwards.
                currentBatch = new ArrayList<>();
            }
        }

        return results.toArray(new ContentProviderResult[results.size()]);
    }

    /**
     * Implemented by the classes that use the applyInBatches method.
     */
    public interface BatchApplier {

        /**
         * Calls the ContentResolves and Client applyBatch method.
         *
         * @param authority   the authority
         * @param operations  the ContentProviderOperations
         * @return the ContentProvderResults
         */
        ContentProviderResult[] applyBatch(String authority,
                                           ArrayList<ContentProviderOperation> operations);
    }
}
