/*
 * Loads one stored offline transaction by its identifier and returns it with newly generated
 * customer and merchant receipts. The receipts are built from the stored transaction on each load,
 * and the object that receives them is the same one handed to the caller.
 */
package io.mpos.offline;

import io.mpos.errors.MposError;
import io.mpos.internal.callback.ResultCallback;
import io.mpos.internal.receipt.ReceiptFactory;
import io.mpos.offline.storage.TransactionStorage;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;

public final class LoadOfflineTransactionService {
    private final String transactionIdentifier;
    private final TransactionStorage service;
    final ReceiptFactory receiptGenerator;

    final ResultCallback<Transaction> callback;

    public LoadOfflineTransactionService(String transactionIdentifier, TransactionStorage service, ReceiptFactory receiptGenerator, ResultCallback<Transaction> callback) {
        this.transactionIdentifier = transactionIdentifier;
        this.service = service;
        this.receiptGenerator = receiptGenerator;
        this.callback = callback;
    }

    public final void execute() {
        service.lookupTransaction(transactionIdentifier, false, new ResultCallback<Transaction>() {
            @Override
            public void onFailure(MposError error) {
                // A lookup failure reaches the caller unchanged, with no receipt work.
                callback.onFailure(error);
            }

            @Override
            public void onSuccess(Transaction transaction) {
                // The cast gives access to the receipt setters and expects storage to return a
                // DefaultTransaction.
                DefaultTransaction defaultTransaction = (DefaultTransaction) transaction;
                defaultTransaction.setCustomerReceipt(receiptGenerator.createCustomerReceipt(transaction));
                defaultTransaction.setMerchantReceipt(receiptGenerator.createMerchantReceipt(transaction));
                callback.onSuccess(transaction);
            }
        });
    }
}
