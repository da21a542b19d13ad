/*
 * Base for transaction workflows. It holds the transaction, its listener and the current abort and
 * interaction handlers, and turns workflow outcomes into listener calls. Subclasses set the
 * transaction and listener, and install the active Abortable and WorkflowInteraction through
 * updateAbortInteractionWorkflows. Abort and continue calls go to whichever pair is current and
 * are dropped when none is set. Approval, decline, failure and abort each move the transaction to
 * ENDED first and then notify the listener, while action requests only notify.
 */
package io.mpos.workflow.transaction;

import io.mpos.accessory.workflow.AbstractWorkflow;
import io.mpos.accessory.workflow.Abortable;
import io.mpos.core.TransactionService;
import io.mpos.errors.MposError;
import io.mpos.payment.workflow.request.WorkflowFragmentFactory;
import io.mpos.platform.AbstractImageHelper;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.workflows.WorkflowInteraction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.actionresponse.TransactionActionResponse;
import io.mpos.transactions.actionsupport.TransactionActionSupport;
import io.mpos.transactions.callbacks.OperationCallback;

import java.util.Locale;

public abstract class AbstractTransactionWorkflow extends AbstractWorkflow implements InteractiveTransactionWorkflow {

    /**
     * Set through setTransaction. The approval, decline, failure and abort methods dereference it,
     * so it must be set before any of them runs.
     */
    protected DefaultTransaction transaction;

    protected final TransactionService transactionProcessor;
    protected final Configuration configuration;
    protected final Locale locale;

    /**
     * May stay null; every notification checks for null, so without a listener the terminal
     * methods still move the transaction to ENDED.
     */
    protected TransactionListener transactionListener;

    /**
     * Replaced together with workflowInteraction by updateAbortInteractionWorkflows; while null,
     * canBeAborted is false and abort requests do nothing.
     */
    protected Abortable workflowAbort;

    protected WorkflowInteraction workflowInteraction;

    protected AbstractImageHelper abstractImageHelper;

    public AbstractTransactionWorkflow(TransactionService transactionProcessor, Configuration configuration, Locale locale,
                                       WorkflowFragmentFactory fragmentFactory, AbstractImageHelper abstractImageHelper) {
        super(fragmentFactory);

        this.configuration = configuration;
        this.transactionProcessor = transactionProcessor;
        this.locale = locale;
        this.abstractImageHelper = abstractImageHelper;
    }

    public WorkflowInteraction getWorkflowInteraction() {
        return workflowInteraction;
    }

    protected TransactionService getTransactionProcessor() {
        return transactionProcessor;
    }

    protected Configuration getConfiguration() {
        return configuration;
    }

    @Override
    public boolean canBeAborted() {
        // With no current abort handler the workflow reports that it cannot be aborted.
        if (workflowAbort == null) {
            return false;
        }

        return workflowAbort.canBeAborted();
    }

    @Override
    public void abort(OperationCallback callback) {
        // When no handler is set the callback is not called at all.
        if (workflowAbort != null) {
            workflowAbort.abort(callback);
        }
    }

    @Override
    public void abortAsResultOfAccessoryDisconnect() {
        if (workflowAbort != null) {
            workflowAbort.abortAsResultOfAccessoryDisconnect();
        }
    }

    @Override
    public void continueWithAction(TransactionAction action, TransactionActionResponse actionResponse) {
        // A response that arrives while no interaction handler is set is dropped without notice.
        if (workflowInteraction != null) {
            workflowInteraction.continueWithAction(action, actionResponse);
        }
    }

    @Override
    public void requestAction(TransactionAction action, TransactionActionSupport actionSupport) {
        // Action requests go straight to the listener, with no state change.
        returnTransactionActionRequired(action, actionSupport);
    }

    protected void returnTransactionApproval() {
        // The state change comes before the listener call, so a listener that reads the
        // transaction already sees ENDED.
        transaction.propagateStateChange(TransactionState.ENDED);

        if (transactionListener != null) {
            transactionListener.onTransactionApproved(transaction);
        }
    }

    protected void returnTransactionDecline() {
        transaction.propagateStateChange(TransactionState.ENDED);

        if (transactionListener != null) {
            transactionListener.onTransactionDeclined(transaction);
        }
    }

    protected void returnTransactionFailure(MposError transactionFailure) {
        transaction.propagateStateChange(TransactionState.ENDED);

        if (transactionListener != null) {
            transactionListener.onTransactionFailure(transaction, transactionFailure);
        }
    }

    /**
     * Unlike the other return methods, this one leaves the transaction state unchanged and does
     * not need the transaction to be non-null.
     */
    protected void returnTransactionActionRequired(TransactionAction transactionAction, TransactionActionSupport actionSupport) {
        if (transactionListener != null) {
            transactionListener.onTransactionActionRequired(transaction, transactionAction, actionSupport);
        }
    }

    protected void returnTransactionAbort() {
        transaction.propagateStateChange(TransactionState.ENDED);

        if (transactionListener != null) {
            transactionListener.onTransactionAborted(transaction);
        }
    }

    protected void setTransaction(DefaultTransaction transaction) {
        this.transaction = transaction;
    }

    protected void setTransactionListener(TransactionListener transactionListener) {
        this.transactionListener = transactionListener;
    }

    protected DefaultTransaction getTransaction() {
        return transaction;
    }

    /**
     * Both handlers are replaced at once; passing nulls disables abort and continuation until the
     * next update.
     */
    protected void updateAbortInteractionWorkflows(Abortable workflowAbort, WorkflowInteraction workflowInteraction) {
        this.workflowAbort = workflowAbort;
        this.workflowInteraction = workflowInteraction;
    }

}
