/*
 * Maps the outcomes of the online PIN step onto the workflow. An entered PIN runs the DCC step and
 * then payment execution. A bypass switches verification to signature before running that same DCC
 * step. Cancel aborts the transaction, and an error ends it with the terminal-error status code.
 */
package io.mpos.workflow.magstripe;

import io.mpos.errors.MposError;
import io.mpos.workflow.callbacks.TransactionCallbacks;
import io.mpos.shared.helper.Log;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.transactions.TransactionStatusDetailsCodes;

final class PinCallbacks extends TransactionCallbacks {

    /**
     * Package-visible so that the DCC success callbacks created here can call executePayment
     * through it.
     */
    final UsMagstripeWorkflow workflow;

    PinCallbacks(UsMagstripeWorkflow workflow){
        this.workflow = workflow;
    }

    @Override
    public void success() {
        this.workflow.startDccWorkflow(new PinDccSuccessCallback(this));
    }

    @Override
    public void cancel() {
        this.workflow.abortTransaction();
    }

    @Override
    public void bypass() {
        Log.d("USMagstripeWorkflow", "pin bypassed by user, now falling back to signature");

        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) this.workflow.transaction.getPaymentDetails();

        // This overwrites the PIN_ONLINE detail set before the PIN request, so the payment
        // executed after DCC records signature verification.
        paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.SIGNATURE);
        this.workflow.startDccWorkflow(new PinBypassDccSuccessCallback(this));
    }

    @Override
    public void failure(MposError error) {
        this.workflow.errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
    }

}
