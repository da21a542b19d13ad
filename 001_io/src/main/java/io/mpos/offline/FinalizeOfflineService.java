/*
 * Completes an offline transaction that was left pending, such as one still waiting for a
 * signature. It accepts a copy of the transaction, attaches customer and merchant receipts, stores
 * it and reports the accepted copy through the callback. Any status other than PENDING is rejected
 * as TRANSACTION_ERROR before anything is stored.
 */
package io.mpos.offline;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.internal.callback.ResultCallback;
import io.mpos.internal.receipt.ReceiptFactory;
import io.mpos.offline.storage.TransactionStorage;
import io.mpos.offline.transaction.TransactionStatusUpdater;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionStatus;

public final class FinalizeOfflineService {
    private final TransactionStorage storage;
    final ResultCallback<Transaction> callback;
    private final DefaultTransaction transaction;
    private TransactionStatusUpdater offlineTransaction;
    private final ReceiptFactory receiptGenerator;

    public FinalizeOfflineService(Transaction transaction, TransactionStorage storage, ReceiptFactory receiptGenerator, ResultCallback<Transaction> callback) {
        this.transaction = (DefaultTransaction) transaction;
        this.storage = storage;
        this.receiptGenerator = receiptGenerator;
        this.callback = callback;
    }

    public final void execute() {
        Log.i("FinalizeOfflineService", "finalizing transaction");

        // The copy is built before the status check, but the status itself is read from the
        // original transaction.
        DefaultTransaction newTransaction = new DefaultTransaction(transaction.getAmount(), transaction.getCurrency(), transaction.getType());
        newTransaction.mergeWithTransaction(transaction);
        offlineTransaction = new TransactionStatusUpdater(newTransaction);

        if (transaction.getStatus() != TransactionStatus.PENDING) {
            Log.i("FinalizeOfflineService", "Invalid transaction status: " + transaction.getStatus());
            callback.onFailure(new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Invalid transaction status: " +  transaction.getStatus()));
            return;
        }

        // The accept goes through the updater that wraps the copy, so the receipts and the insert
        // below all work on that accepted copy.
        final DefaultTransaction finalizedTransaction = offlineTransaction.accept();

        finalizedTransaction.setCustomerReceipt(receiptGenerator.createCustomerReceipt(finalizedTransaction));
        finalizedTransaction.setMerchantReceipt(receiptGenerator.createMerchantReceipt(finalizedTransaction));
        // The finalized copy is written with insertTransaction, the same call used for newly
        // accepted offline payments, and onSuccess waits for it to finish.
        storage.insertTransaction(finalizedTransaction, new ResultCallback<Void>() {
            @Override
            public void onFailure(MposError error) {
                Log.d("FinalizeOfflineService", "storing accepted transaction failed: " + error);
                callback.onFailure(error);
            }

            @Override
            public void onSuccess(Void aVoid) {
                Log.i("FinalizeOfflineService", "transaction accepted");
                callback.onSuccess(finalizedTransaction);
            }
        });
    }
}
