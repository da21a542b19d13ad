package io.mpos.payment.workflow.request;

import io.mpos.errors.MposError;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.callbacks.TransactionStatusListener;

/**
 * A fragment that asks for a decision at the terminal and reports it to a status listener: a
 * completed step, a cancelled one (the transaction stays pending), status details, or an error.
 * Once aborted, it reports nothing.
 */
public abstract class MerchantWorkflowFragment extends WorkflowFragment {

    protected final DefaultTransaction transaction;
    private final TransactionStatusListener listener;

    public MerchantWorkflowFragment(DefaultTransaction transaction, TransactionStatusListener listener) {
        this.transaction = transaction;
        this.listener = listener;
    }

    protected void notifyCompleted() {
        if (state == WorkflowStepState.ABORT) {
            return;
        }

        listener.onCompleted();
    }

    protected void notifyCancelled() {
        if (state == WorkflowStepState.ABORT) {
            return;
        }

        listener.onPending();
    }

    protected void notifyStatusDetails(TransactionStatusDetailsCodes code) {
        if (state == WorkflowStepState.ABORT) {
            return;
        }

        listener.onStatusDetails(code);
    }

    protected void notifyError(MposError error) {
        if (state == WorkflowStepState.ABORT) {
            return;
        }

        listener.onError(error);
    }
}
