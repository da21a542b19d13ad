/*
 * Creates a voided copy of an offline transaction, stores it and reports the result through the
 * callback. voidTransaction() switches on the current status. DECLINED, ERROR and ABORTED lead to
 * a copy with freshly built receipts being inserted into storage, and VoidStorageCallback relays
 * the result of that insert. The other listed statuses fail at once. A null status throws
 * NullPointerException from the switch.
 */
package io.mpos.offline;

import io.mpos.errors.ErrorType;
import io.mpos.internal.callback.ResultCallback;
import io.mpos.internal.receipt.ReceiptFactory;
import io.mpos.offline.storage.TransactionStorage;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionStatus;

/**
 * Voids an offline transaction.
 * A transaction can only be voided if it was declined, failed or aborted, otherwise this will result in
 * a failure.
 */
public final class VoidOfflineService {
    private final DefaultTransaction transaction;
    private final TransactionStorage storage;
    private final ReceiptFactory receiptBuilder;
    /**
     * This field is package-visible so that VoidStorageCallback can report success or failure on
     * the service's behalf.
     */
    final ResultCallback<Transaction> callback;

    public VoidOfflineService(final Transaction transaction, final TransactionStorage storage, final ReceiptFactory receiptFactory, final ResultCallback<Transaction> callback) {
        this.transaction = (DefaultTransaction)transaction;
        this.storage = storage;
        this.receiptBuilder = receiptFactory;
        this.callback = callback;
    }

    public final void voidTransaction() {
        Log.i(VoidOfflineService.class.getSimpleName(), "voiding transaction");

        TransactionStatus status = transaction.getStatus();

        // only declined, failed or aborted transactions can be voided
        switch (status) {
            case DECLINED:
            case ERROR:
            case ABORTED:
                // void the transaction
                DefaultTransaction voidTransaction = new DefaultTransaction(transaction.getAmount(), transaction.getCurrency(), transaction.getType());
                voidTransaction.mergeWithTransaction(transaction);

                // receipt is built from this transaction always reflecting its status
                voidTransaction.setCustomerReceipt(receiptBuilder.createCustomerReceipt(voidTransaction));
                voidTransaction.setMerchantReceipt(receiptBuilder.createMerchantReceipt(voidTransaction));

                // Success is reported only from VoidStorageCallback, and it delivers this new
                // object, not the transaction the service was given.
                storage.insertTransaction(voidTransaction, new VoidStorageCallback(this, voidTransaction));
                break;
            // These statuses fail without touching storage or building receipts.
            case INITIALIZED:
            case UNKNOWN:
            case INCONCLUSIVE:
            case ACCEPTED:
            case APPROVED:
            case PENDING:
                Log.i(VoidOfflineService.class.getSimpleName(), "Invalid transaction status: " + status);
                callback.onFailure(new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Invalid transaction status: " + status));
                break;
        }
    }

}
