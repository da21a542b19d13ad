package io.mpos.transactions.workflow;

import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionresponse.TransactionActionResponse;

/**
 * Contract for one transaction step: execute() starts it, and results of actions it requested come
 * back through onActionResponse().
 */
public abstract class TransactionWorkflow
{
    /**
     * Execute the workflow.
     */
    public abstract void execute();

    /**
     * A TransactionAction has been completed.
     *
     * @param transactionAction         Completed TransactionAction
     * @param transactionActionResponse Response for that action
     */
    public abstract void onActionResponse(final TransactionAction transactionAction, final TransactionActionResponse transactionActionResponse);

    /**
     * Reset the workflow.
     */
    public abstract void reset();
}
