/*
 * Answers transaction lookups and paged listings from local storage, with no backend involved.
 * Each supported method starts one offline service inside a Bolts background task and returns at
 * once. The service's ResultCallback passes its outcome to the caller's callback, and a
 * continueWith step catches anything thrown inside the background call, wraps it in a
 * DefaultMposError and reports it through the same callback's failure method. Receipt fetching is
 * not available here and throws on the calling thread.
 */
package io.mpos.accessory.processing;

import bolts.Continuation;
import bolts.Task;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.internal.callback.ResultCallback;
import io.mpos.internal.processing.TransactionFilterOperations;
import io.mpos.internal.processing.callback.FilteredTransactionsCallback;
import io.mpos.internal.processing.callback.StringResultCallback;
import io.mpos.internal.processing.callback.StringTransactionCallback;
import io.mpos.offline.LoadOfflineTransactionService;
import io.mpos.offline.TransactionListOfflineService;
import io.mpos.internal.receipt.ReceiptFactory;
import io.mpos.offline.storage.StorageProvider;
import io.mpos.provider.Provider;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.transactionprovider.FilterParameters;
import io.mpos.transactions.Transaction;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public final class OfflineFilterProcessor extends TransactionFilterOperations {

    /**
     * Read on every call through getTransactionStorage(), so each lookup works on whatever
     * transaction storage the provider holds at that moment.
     */
    final StorageProvider storageProvider;
    final ReceiptFactory receiptFactory;

    public OfflineFilterProcessor(Provider provider, StorageProvider storageProvider, ReceiptFactory receiptFactory) {
        super(provider);
        this.storageProvider = storageProvider;
        this.receiptFactory = receiptFactory;
    }

    @Override
    public final void queryTransactionsByString(final String str, Locale locale, final StringTransactionCallback callback) {
        Task.callInBackground(new Callable() {
            @Override
            public Object call() {
                new LoadOfflineTransactionService(str, storageProvider.getTransactionStorage(), receiptFactory, new ResultCallback<Transaction>() {
                    @Override
                    public void onSuccess(final Transaction transaction) {
                        callback.success(str, transaction, null);
                    }

                    @Override
                    public void onFailure(MposError error) {
                        callback.failure(str, error);
                    }
                }).execute();
                return null;
            }
        }).continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                Task t = task;
                // The task only ends faulted when call() threw, for example from the service
                // constructor or from execute(). That exception is wrapped so the caller still
                // gets callback.failure with the original query string.
                if (t.isCancelled() || t.isFaulted()) {
                    MposError mposError = new DefaultMposError(t.getError());
                    callback.failure(str, mposError);
                }
                return null;
            }
        });
    }

    @Override
    public final void filterTransactions(final FilterParameters parameters, final boolean includeReceipts, final int limit, final int offset, Locale locale, final FilteredTransactionsCallback callback) {
        Task.callInBackground(new Callable() {
            @Override
            public Object call() {
                new TransactionListOfflineService(storageProvider.getTransactionStorage(), limit, offset, includeReceipts, receiptFactory, new ResultCallback<List<Transaction>>() {
                    @Override
                    public void onSuccess(final List<Transaction> transactions) {
                        callback.success(parameters, includeReceipts, limit, offset, transactions);
                    }

                    @Override
                    public void onFailure(MposError error) {
                        callback.failure(parameters, includeReceipts, limit, offset, error);
                    }
                }).execute();
                return null;
            }
        }).continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                Task t = task;
                // Covers exceptions thrown inside call(). The failure report repeats the paging
                // arguments so the caller can tell which page request failed.
                if (t.isCancelled() || t.isFaulted()) {
                    MposError mposError = new DefaultMposError(t.getError());
                    callback.failure(parameters, includeReceipts, limit, offset, mposError);
                }
                return null;
            }
        });

    }

    @Override
    public final void fetchReceipt(String transactionIdentifier, String language, Locale locale, final StringResultCallback callback) {
        // Thrown synchronously instead of going through callback.failure, so the callback is never
        // invoked and callers must catch MposRuntimeException.
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not supported in the offline mode");
    }
}
