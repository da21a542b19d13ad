/*
 * Runs a payment without a backend: it validates the transaction, then settles it locally as
 * pending, accepted or declined and reports the outcome through a ResultCallback. A copy of the
 * incoming transaction is built and wrapped in a TransactionStatusUpdater, and status changes go
 * through that updater. Only the accepted branch gets customer and merchant receipts and calls
 * TransactionStorage here, and its callback fires after the insert. Validation failures other than
 * a decline end in onFailure.
 */
package io.mpos.offline;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.internal.callback.ResultCallback;
import io.mpos.internal.receipt.ReceiptFactory;
import io.mpos.offline.storage.TransactionStorage;
import io.mpos.offline.transaction.TransactionStatusUpdater;
import io.mpos.paymentdetails.PaymentDetailsCustomerVerification;
import io.mpos.provider.ProviderMode;
import io.mpos.refund.validation.ValidatorFactory;
import io.mpos.refund.validation.codes.PaymentErrorCode;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.validator.ValidationError;
import io.mpos.shared.validator.ValidationExecutor;
import io.mpos.shared.validator.ValidationResult;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionStatusDetailsCodes;

public final class ExecuteOfflineService {
    private final DefaultTransaction transaction;
    private final ProviderMode mode;
    private final TransactionStorage storage;
    private final ReceiptFactory receiptGenerator;
    /**
     * Set at the start of execute; it wraps the copy whose status is changed.
     */
    private TransactionStatusUpdater offlineTransaction;

    final ResultCallback<Transaction> callback;

    public ExecuteOfflineService(Transaction transaction, ProviderMode mode,
                                 TransactionStorage storage, ReceiptFactory receiptGenerator,
                                 ResultCallback<Transaction> callback) {
        this.transaction = (DefaultTransaction) transaction;
        this.mode = mode;
        this.storage = storage;
        this.receiptGenerator = receiptGenerator;
        this.callback = callback;
    }

    public final void execute() {
        Log.i("ExecuteOfflineService", "executing transaction");

        // The copy starts from amount, currency and type, and mergeWithTransaction then takes the
        // remaining fields from the original.
        DefaultTransaction newTransaction = new DefaultTransaction(transaction.getAmount(), transaction.getCurrency(), transaction.getType());
        newTransaction.mergeWithTransaction(transaction);
        offlineTransaction = new TransactionStatusUpdater(newTransaction);

        ValidatorFactory validatorFactory = new ValidatorFactory();
        // The validator is chosen from the transaction and the provider mode; if none fits,
        // execution stops with INTERNAL_INCONSISTENCY before any status change.
        ValidationExecutor validator = validatorFactory.createValidator(transaction, mode);
        if (validator == null) {
            notifyFailure(new DefaultMposError(ErrorType.INTERNAL_INCONSISTENCY, "Cannot create validator for transaction"));
            return;
        }
        ValidationResult result = validator.validate();
        if (result.isSuccess()) {
            Log.d("ExecuteOfflineService", "transaction validation successful");

            final PaymentDetailsCustomerVerification customerVerification = transaction.getPaymentDetails().getCustomerVerification();
            switch (customerVerification) {
                case SIGNATURE:
                case PIN_AND_SIGNATURE:
                    // a signature still has to be collected, so the transaction stays pending
                    Log.i("ExecuteOfflineService", "transaction pending");
                    DefaultTransaction pendingTransaction = offlineTransaction.markPending();
                    callback.onSuccess(pendingTransaction);
                    return;
                case CUSTOMER_DEVICE:
                case NONE:
                case PIN:
                case UNKNOWN:
                    // Receipts are created after accept so they reflect the accepted state, and
                    // before the insert so the stored record carries them.
                    final DefaultTransaction acceptedTransaction = offlineTransaction.accept();
                    acceptedTransaction.setCustomerReceipt(receiptGenerator.createCustomerReceipt(acceptedTransaction));
                    acceptedTransaction.setMerchantReceipt(receiptGenerator.createMerchantReceipt(acceptedTransaction));
                    // The caller waits for storage, so a failed insert reports onFailure even
                    // though the copy in memory was already accepted.
                    storage.insertTransaction(acceptedTransaction, new ResultCallback<Void>() {
                        @Override
                        public void onFailure(MposError error) {
                            Log.i("ExecuteOfflineService", "storing accepted transaction failed: " + error);
                            callback.onFailure(error);
                        }

                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.i("ExecuteOfflineService", "transaction accepted");
                            callback.onSuccess(acceptedTransaction);
                        }
                    });
                    break;
                default:
                    break;
            }
        } else {
            Log.d("ExecuteOfflineService", "transaction validation failed: " + result.getErrorInfoConcat());
            // Only the first validation error picks the error code, while the joined info of all
            // errors becomes the message.
            ValidationError validationError = result.getErrors().get(0);
            PaymentErrorCode errorCode = PaymentErrorCode.fromCode(validationError.getErrorCode());
            MposError error = errorCode.toMposError(result.getErrorInfoConcat());
            // A decline counts as an outcome rather than an error. For example, a code that maps
            // to TRANSACTION_DECLINED marks the copy declined, using the developer info as the
            // reason plus the code's details codes, and returns it through onSuccess. Any other
            // error type goes to onFailure.
            if (error.getErrorType() == ErrorType.TRANSACTION_DECLINED) {
                String reason = error.getDeveloperInfo();
                TransactionStatusDetailsCodes codes = errorCode.getDetailsCodes();
                Log.i("ExecuteOfflineService", "transaction declined: " + reason);
                DefaultTransaction declinedTransaction = offlineTransaction.decline(reason, codes);
                callback.onSuccess(declinedTransaction);
            } else {
                notifyFailure(error);
            }
        }
    }

    /**
     * Single place where the missing-validator and non-decline validation paths are logged and
     * reported.
     */
    private void notifyFailure(MposError error) {
        Log.i("ExecuteOfflineService", "transaction failed: " + error);
        callback.onFailure(error);
    }

}
