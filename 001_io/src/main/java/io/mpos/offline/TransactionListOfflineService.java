/*
 * Reads one page of stored offline transactions and hands the list to the caller, first adding
 * customer and merchant receipts to each entry if asked. Offset and limit go to
 * TransactionStorage.queryTransactions unchanged, and storage failures reach the callback
 * untouched.
 */
package io.mpos.offline;

import io.mpos.errors.MposError;
import io.mpos.internal.callback.ResultCallback;
import io.mpos.internal.receipt.ReceiptFactory;
import io.mpos.offline.storage.TransactionStorage;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;

import java.util.List;

public final class TransactionListOfflineService {
    private final TransactionStorage service;
    private final int offset;
    private final int limit;
    /**
     * When false, the listed transactions are passed on with no receipt generation, which skips
     * both factory calls per entry.
     */
    final boolean includeReceipts;
    final ReceiptFactory receiptGenerator;

    final ResultCallback<List<Transaction>> callback;

    public TransactionListOfflineService(TransactionStorage service, int offset, int limit, boolean includeReceipts,
                                         ReceiptFactory receiptGenerator, ResultCallback<List<Transaction>> callback) {
        this.service = service;
        this.offset = offset;
        this.limit = limit;
        this.includeReceipts = includeReceipts;
        this.receiptGenerator = receiptGenerator;
        this.callback = callback;
    }

    public final void execute() {
        service.queryTransactions(offset, limit, false, new ResultCallback<List<Transaction>>() {
            @Override
            public void onFailure(MposError error) {
                callback.onFailure(error);
            }

            @Override
            public void onSuccess(List<Transaction> result) {
                // Receipts are set in place on the list's own objects, so the caller gets the same
                // list instance that storage returned. An empty list passes through with no
                // receipt work.
                if (includeReceipts) {
                    for (Transaction transaction : result) {
                        DefaultTransaction defaultTransaction = (DefaultTransaction) transaction;
                        defaultTransaction.setCustomerReceipt(receiptGenerator.createCustomerReceipt(transaction));
                        defaultTransaction.setMerchantReceipt(receiptGenerator.createMerchantReceipt(transaction));
                    }
                }
                callback.onSuccess(result);
            }
        });


    }
}
