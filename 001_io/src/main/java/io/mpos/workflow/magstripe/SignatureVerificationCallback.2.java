package io.mpos.workflow.magstripe;

import io.mpos.errors.ErrorType;
import io.mpos.workflow.callbacks.BooleanSuccessCallback;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.transactions.TransactionStatusDetailsCodes;

final class SignatureVerificationCallback implements BooleanSuccessCallback {

    private UsMagstripeWorkflow workflow;

    SignatureVerificationCallback(UsMagstripeWorkflow workflow) {
        this.workflow=workflow;
    }

    @Override
    public void success(boolean verified) {
        Log.t("USMagstripeWorkflow", "signature verified=" + verified);
        // A rejected signature aborts as a merchant abort. The error is stored on the transaction
        // first so it stays with the aborted result.
        if (verified) {
            this.workflow.finalizePayment();
        } else {
            DefaultMposError error = new DefaultMposError(ErrorType.TRANSACTION_ABORTED, "transaction aborted by merchant");
            this.workflow.transaction.setError(error);
            this.workflow.abortTransaction(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
        }
    }
}
