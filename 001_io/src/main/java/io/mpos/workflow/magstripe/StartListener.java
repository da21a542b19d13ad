/*
 * Reacts to the initial processing prompt on the accessory. Once the prompt is displayed, the
 * workflow goes on to resolve the card scheme; if displaying it fails, the transaction ends with
 * the terminal-error status code. Both listener arguments are ignored.
 */
package io.mpos.workflow.magstripe;

import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.transactions.TransactionStatusDetailsCodes;

final class StartListener implements GenericOperationSuccessFailureListener {

    private UsMagstripeWorkflow workflow;

    StartListener(UsMagstripeWorkflow workflow) {
        this.workflow=workflow;
    }

    @Override
    public void onOperationFailure(Object o, MposError e) {
        this.workflow.errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, e);
    }

    @Override
    public void onOperationSuccess(Object o, Object o2) {
        this.workflow.resolveCardScheme();
    }
}
