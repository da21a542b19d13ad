package io.mpos.workflows.transaction;

import io.mpos.payment.callbacks.ResultCallback;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.workflows.WorkflowInteraction;

/**
 * A transaction workflow that runs its work through one delegate workflow at a time.
 */
public interface TransactionWorkflow extends WorkflowInteraction {

    void start(DefaultTransaction transaction, TransactionListener listener);

    boolean isDelegateReady();

    void setCompletionListener(ResultCallback listener);

    void resetDelegate();
}
