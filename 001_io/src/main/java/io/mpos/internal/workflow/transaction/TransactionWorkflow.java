package io.mpos.internal.workflow.transaction;

import io.mpos.accessory.workflow.AbortableWorkflow;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.workflows.WorkflowInteraction;

/**
 * Definition of a transaction workflow.
 */
public interface TransactionWorkflow extends AbortableWorkflow, WorkflowInteraction {

    /**
     * Starts the transaction workflow.
     *
     * @param transaction   the transaction to start the workflow with
     * @param listener      the transaction listener
     */
    void start(final DefaultTransaction transaction, final TransactionListener listener);

}
