package io.mpos.payment.workflow;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.payment.callbacks.EmptyWorkflowCallback;
import io.mpos.shared.accessories.modules.listener.CardProcessingContinueTransactionListener;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;
import io.mpos.workflow.nfc.PaymentWorkflow;

/**
 * Payment Workflow controlling the ONLINE_AUTHORIZE flow, namely to pass the online authorization result to the card
 * processing module and continue the transaction there.
 */
public class OnlineAuthorizationWorkflow extends AbstractPaymentWorkflow {

    /**
     * Passed as-is to the card processing module to tell it whether online authorization
     * succeeded.
     */
    private boolean online;

    /**
     * Creates the online authorization workflow.
     *
     * @param transaction valid transaction stub
     * @param online      signal whether to signal success or failure to the hardware module for processing the transaction
     * @param provider    valid default provider instance
     * @param accessoryHandler  an accessory handler
     * @param controller  a valid workflow callback handler
     */
    public OnlineAuthorizationWorkflow(DefaultTransaction transaction, boolean online, DefaultProvider provider, PaymentWorkflow accessoryHandler, EmptyWorkflowCallback controller) {
        super(transaction, provider, accessoryHandler, controller);
        this.online = online;
    }

    /**
     * Kicks off the the transaction authorization workflow.
     */
    @Override
    public void start() {
        // The measurement begun here is closed in the success or failure callback of the card
        // module.
        getProfiler().beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ON_DEVICE, "starting tx on device");
        authorizeOnDevice();
    }

    /**
     * Signals the online authorization result to the card processing module of the accessory so that it can continue
     * the transaction.
     */
    private void authorizeOnDevice() {
        // When aborted, the card module is never asked to continue the transaction.
        if (status == ContinueOrAbort.ABORT) {
            return;
        }

        transaction.getAccessory().getCardProcessingModule()
                .continueTransactionWithOnlineAuthorization(transaction, online, new CardProcessingContinueTransactionListener() {
                    @Override
                    public void success(PaymentAccessory accessory, Transaction transaction) {
                        // The transaction parameter here is the one handed back by the accessory
                        // listener and shadows the field; its status is only logged.
                        getProfiler().endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ON_DEVICE, "returning online auth with status '" + transaction.getStatus() + "'");
                        // A successful continuation finishes the workflow whatever the resulting
                        // status is.
                        finish();
                    }

                    @Override
                    public void failure(PaymentAccessory accessory, Transaction transaction, MposError error) {
                        getProfiler().endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_ON_DEVICE, error.toString());
                        fail(error);
                    }
                });
    }
}
