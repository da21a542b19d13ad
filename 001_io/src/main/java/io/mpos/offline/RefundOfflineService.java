/*
 * Refunds a transaction kept in offline storage. It looks up the referenced transaction, validates
 * the refund parameters against it, marks it refunded, regenerates its receipts and writes it back
 * with updateTransaction. Control runs through two nested storage callbacks, so the caller hears
 * back only after both the lookup and the update complete. Validation failures end in onFailure
 * with an error mapped from the first validation error code, and unlike offline execution none is
 * turned into a declined transaction.
 */
package io.mpos.offline;

import io.mpos.errors.MposError;
import io.mpos.internal.callback.ResultCallback;
import io.mpos.internal.receipt.ReceiptFactory;
import io.mpos.offline.storage.TransactionStorage;
import io.mpos.offline.transaction.TransactionStatusUpdater;
import io.mpos.refund.validation.ValidatorFactory;
import io.mpos.refund.validation.codes.PaymentErrorCode;
import io.mpos.shared.helper.Log;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.validator.ValidationError;
import io.mpos.shared.validator.ValidationExecutor;
import io.mpos.shared.validator.ValidationResult;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.parameters.TransactionParameters;

public final class RefundOfflineService {
    final TransactionParameters parameters;
    final TransactionStorage service;
    final ReceiptFactory receiptGenerator;

    final ResultCallback<Transaction> callback;

    public RefundOfflineService(TransactionParameters parameters, TransactionStorage service, ReceiptFactory receiptGenerator, ResultCallback<Transaction> callback) {
        this.parameters = parameters;
        this.service = service;
        this.receiptGenerator = receiptGenerator;
        this.callback = callback;
    }

    public final void execute() {
        Log.i("RefundOfflineService", "refunding transaction");

        Log.d("RefundOfflineService", "looking up transaction to be refunded");
        // The transaction is found by the referenced identifier from the parameters, and a failed
        // lookup ends the refund with the storage error.
        service.lookupTransaction(parameters.getReferencedTransactionIdentifier(), true, new ResultCallback<Transaction>() {
            @Override
            public void onFailure(MposError error) {
                Log.d("RefundOfflineService", "lookup failed: " + error);
                callback.onFailure(error);
            }

            @Override
            public void onSuccess(Transaction transaction) {
                Log.d("RefundOfflineService", "validating transaction");

                ValidatorFactory validatorFactory = new ValidatorFactory();
                // This factory overload checks the refund parameters against the looked-up
                // transaction.
                ValidationExecutor validator = validatorFactory.createValidator(parameters, transaction);
                ValidationResult result = validator.validate();

                if (result.isSuccess()) {
                    Log.d("RefundOfflineService", "transaction validation successful");
                    // The updater wraps the looked-up object itself, not a copy as in offline
                    // execution. The return value of createRefund is not used, so the receipts and
                    // the update below work on that same object.
                    TransactionStatusUpdater offlineTransaction = new TransactionStatusUpdater(transaction);
                    offlineTransaction.createRefund();

                    DefaultTransaction defaultTransaction = (DefaultTransaction) transaction;
                    defaultTransaction.setCustomerReceipt(receiptGenerator.createCustomerReceipt(transaction));
                    defaultTransaction.setMerchantReceipt(receiptGenerator.createMerchantReceipt(transaction));

                    // The refund is saved as an update of the existing record, not an insert, and
                    // the caller gets the same transaction object afterwards.
                    service.updateTransaction(transaction, new ResultCallback<Void>() {
                        @Override
                        public void onFailure(MposError error) {
                            Log.i("RefundOfflineService", "transaction refund failed: " + error);
                            callback.onFailure(error);
                        }

                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.i("RefundOfflineService", "transaction refunded");
                            callback.onSuccess(transaction);
                        }
                    });
                } else {
                    Log.d("RefundOfflineService", "transaction validation failed: " + result.getErrorInfoConcat());
                    // As in offline execution, the first error picks the code and the joined error
                    // info forms the message.
                    ValidationError validationError = result.getErrors().get(0);
                    PaymentErrorCode errorCode = PaymentErrorCode.fromCode(validationError.getErrorCode());
                    MposError error = errorCode.toMposError(result.getErrorInfoConcat());
                    callback.onFailure(error);
                }
            }
        });
    }
}
