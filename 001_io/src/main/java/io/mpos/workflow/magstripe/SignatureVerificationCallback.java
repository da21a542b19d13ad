/*
 * Passes the signature fragment's boolean result to whichever workflow built the callback; each
 * constructor fills one of two fields, and success branches on which one is non-null.
 */
package io.mpos.workflow.magstripe;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.workflow.callbacks.BooleanSuccessCallback;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.transactions.TransactionStatusDetailsCodes;

/**
 * Result of the signature step. Acceptance moves on to identification (charge workflow) or
 * finalizes the payment (US workflow). Rejection stores a merchant-abort error on the transaction
 * first, then aborts.
 */
final class SignatureVerificationCallback implements BooleanSuccessCallback {
    /**
     * Set only by the charge-workflow constructor; null when the callback was built for the US
     * workflow.
     */
    private MagstripeChargeWorkflow workflow;

    /**
     * Set only by the US constructor; being non-null is what selects the US branch in success.
     */
    private UsMagstripeWorkflow usWorkflow;

    SignatureVerificationCallback(MagstripeChargeWorkflow workflow) {
        this.workflow = workflow;
    }

    SignatureVerificationCallback(UsMagstripeWorkflow workflow) {
        this.usWorkflow = workflow;
    }

    @Override
    public void success(boolean signatureVerified) {
        // Checked first, so the charge branch below runs only when the US constructor was not
        // used.
        if (usWorkflow != null) {
            Log.t("USMagstripeWorkflow", "signature verified=" + signatureVerified);
            if (signatureVerified) {
                this.usWorkflow.finalizePayment();
            } else {
                // Both branches reject the same way, with a TRANSACTION_ABORTED error and
                // ABORTED_MERCHANT_ABORTED status; only the log tag and the step taken on
                // acceptance differ.
                DefaultMposError error = new DefaultMposError(ErrorType.TRANSACTION_ABORTED, "transaction aborted by merchant");
                this.usWorkflow.transaction.setError(error);
                this.usWorkflow.abortTransaction(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
            }
            return;
        }
        Log.t("PaymentMagstripeChargeWorkflow", "signature verified=" + signatureVerified);
        if (signatureVerified) {
            workflow.identifyCustomer();
        } else {
            MposError error = new DefaultMposError(ErrorType.TRANSACTION_ABORTED, "transaction aborted by merchant");

            workflow.transaction.setError(error);
            workflow.abortTransaction(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
        }
    }
}
