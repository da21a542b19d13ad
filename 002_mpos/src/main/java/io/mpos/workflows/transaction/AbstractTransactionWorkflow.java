/*
 * Base for transaction workflows that hold one transaction, an outside listener, and a delegate
 * workflow with its interaction, and that forward delegate-related calls to them. Each completion
 * helper first moves the transaction to ENDED and then reports the outcome to the listener, if one
 * is set. Subclasses must call setTransaction before any completion helper runs, because those
 * helpers use the transaction without a null check. The listener and delegates are optional: when
 * they are absent, the matching calls do nothing, and isDelegateReady returns false.
 */
package io.mpos.workflows.transaction;

import io.mpos.payment.callbacks.ResultCallback;
import io.mpos.errors.MposError;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.workflows.WorkflowInteraction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.actionresponse.TransactionActionResponse;
import io.mpos.transactions.actionsupport.TransactionActionSupport;
import io.mpos.workflow.AccessoryWorkflow;
import io.mpos.workflow.Workflow;

public abstract class AbstractTransactionWorkflow extends AccessoryWorkflow implements TransactionWorkflow {

    DefaultTransaction transaction;
    TransactionListener listener;
    /**
     * Delegate and interaction are replaced together by setDelegates. Subclasses may pass the same
     * object for both, or a null interaction.
     */
    Workflow delegate;
    WorkflowInteraction interaction;

    public AbstractTransactionWorkflow(DefaultProvider provider) {
        super(provider);
    }

    @Override
    public boolean isDelegateReady() {
        if (delegate == null) {
            return false;
        }
        return delegate.isComplete();
    }

    @Override
    public void setCompletionListener(ResultCallback listener) {
        if (delegate != null) {
            delegate.setCompletionListener(listener);
        }
    }

    @Override
    public void resetDelegate() {
        if (delegate != null) {
            // Resetting calls start on the delegate again rather than building a new one. With no
            // delegate, nothing happens.
            delegate.start();
        }
    }

    @Override
    public void continueWithAction(TransactionAction action, TransactionActionResponse actionResponse) {
        if (interaction != null) {
            interaction.continueWithAction(action, actionResponse);
        }
    }

    @Override
    public void requestAction(TransactionAction action, TransactionActionSupport actionSupport) {
        // Action requests are not handled here. They go straight to the listener as an
        // action-required notice for the stored transaction.
        notifyActionRequired(action, actionSupport);
    }

    protected void completeApproved() {
        // The state change comes before the callback, so the listener already sees an ENDED
        // transaction. The other completion helpers keep the same order.
        transaction.propagateStateChange(TransactionState.ENDED);
        if (listener != null) {
            listener.onTransactionApproved(transaction);
        }
    }

    protected void completeDeclined() {
        transaction.propagateStateChange(TransactionState.ENDED);
        if (listener != null) {
            listener.onTransactionDeclined(transaction);
        }
    }

    protected void completeFailure(MposError mposError) {
        transaction.propagateStateChange(TransactionState.ENDED);
        if (listener != null) {
            listener.onTransactionFailure(transaction, mposError);
        }
    }

    protected void notifyActionRequired(TransactionAction transactionAction, TransactionActionSupport transactionActionSupport) {
        if (listener != null) {
            listener.onTransactionActionRequired(transaction, transactionAction, transactionActionSupport);
        }
    }

    protected void completeAborted() {
        transaction.propagateStateChange(TransactionState.ENDED);
        if (listener != null) {
            listener.onTransactionAborted(transaction);
        }
    }

    protected void setTransaction(DefaultTransaction transaction) {
        this.transaction = transaction;
    }

    protected void setListener(TransactionListener listener) {
        this.listener = listener;
    }

    protected DefaultTransaction getTransaction() {
        return this.transaction;
    }

    /**
     * Called whenever a subclass switches stage, so the forwarding methods above always reach the
     * workflow that is currently running.
     */
    protected void setDelegates(Workflow delegateWorkflow, WorkflowInteraction delegateWorkflowInteraction) {
        this.delegate = delegateWorkflow;
        this.interaction = delegateWorkflowInteraction;
    }

}
