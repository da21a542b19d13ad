/*
 * Receives the result of the customer identification check that follows a pending payment: a
 * verified customer leads to finalizing the payment, otherwise the transaction is voided as
 * declined by card or terminal.
 */
package io.mpos.workflow.magstripe;

import io.mpos.workflow.callbacks.BooleanSuccessCallback;
import io.mpos.transactions.TransactionStatusDetailsCodes;

final class IdentificationCallback implements BooleanSuccessCallback {

    private UsMagstripeWorkflow workflow;

    IdentificationCallback(UsMagstripeWorkflow workflow) {
        this.workflow=workflow;
    }

    @Override
    public void success(boolean verified) {
        if (verified) {
            this.workflow.finalizePayment();
        } else {
            this.workflow.voidTransaction(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
        }
    }
}
