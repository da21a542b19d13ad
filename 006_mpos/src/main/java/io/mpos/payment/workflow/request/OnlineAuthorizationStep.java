/*
 * Hands the online authorization flag back to the card-processing module on the accessory so the
 * card can continue its transaction, and reports the module's answer as step success or failure.
 * On-device processing time is measured from execute until the module answers.
 */
package io.mpos.payment.workflow.request;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.ProcessingOnDeviceMeasurement;
import io.mpos.shared.accessories.modules.listener.CardProcessingContinueTransactionListener;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.callbacks.TransactionResultAdapter;
import io.mpos.payment.workflow.magstripe.PaymentWorkflowContext;

public class OnlineAuthorizationStep extends AbstractWorkflowStep {

    /**
     * Passed unchanged to continueTransactionWithOnlineAuthorization; the step makes no other use
     * of it.
     */
    private boolean onlineAuthorization;

    public OnlineAuthorizationStep(DefaultTransaction transaction, PaymentWorkflowContext context, boolean onlineAuthorization, TransactionResultAdapter listener) {
        super(transaction, context, listener);

        this.onlineAuthorization = onlineAuthorization;
    }

    @Override
    public void execute() {
        ProcessingOnDeviceMeasurement.reportBegin(getProfiler());

        continueOnline();
    }

    private void continueOnline() {
        if (this.state == WorkflowStepState.ABORT) {
            return;
        }

        this.transaction.getAccessory().getCardProcessingModule().continueTransactionWithOnlineAuthorization(this.transaction, onlineAuthorization, new CardProcessingContinueTransactionListener() {

            @Override
            public void success(PaymentAccessory accessory, Transaction transaction) {
                // The end report is labeled "online auth" and uses the transaction the module
                // returned, not the held one.
                ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "online auth", transaction);

                onSuccess();
            }

            @Override
            public void failure(PaymentAccessory accessory, Transaction transaction, MposError error) {
                // Failures are reported as "failed" before the module's error reaches onFailure.
                ProcessingOnDeviceMeasurement.reportEndWithError(getProfiler(), "failed", transaction);

                onFailure(error);
            }

        });
    }

}
