package io.mpos.internal.workflow.transaction;

import io.mpos.accessory.workflow.AbortableWorkflow;
import io.mpos.accessory.workflow.AccessoryWorkflowBase;
import io.mpos.errors.MposError;
import io.mpos.internal.processing.TransactionOperations;
import io.mpos.internal.processing.callback.SimpleCallback;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.workflows.WorkflowInteraction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.actionresponse.TransactionActionResponse;
import io.mpos.transactions.actionsupport.TransactionActionSupport;

import java.util.Locale;

/**
 * Base class for transactions workflow implementations.
 */
public abstract class BaseTransactionWorkflow extends AccessoryWorkflowBase implements TransactionWorkflow {

    /**
     * The transaction processor
     */
    protected final TransactionOperations transactionProcessor;
    /**
     * The current configuration
     */
    protected final Configuration configuration;
    /**
     * The current locale
     */
    protected final Locale locale;
    /**
     * The current transaction
     */
    protected DefaultTransaction transaction;
    /**
     * The transaction listener
     */
    protected TransactionListener transactionListener;

    /**
     * Set only through updateAbortInteractionWorkflows. While it is null, continueWithAction drops
     * the response without notice.
     */
    protected WorkflowInteraction workflowInteraction;
    /**
     * Null until updateAbortInteractionWorkflows is called. While it is null, the workflow reports
     * that it cannot be aborted and ignores abort requests.
     */
    protected AbortableWorkflow workflowAbort;

    /**
     * Constructor
     *
     * @param transactionProcessor the used transaction processor
     * @param configuration the current configuration
     * @param locale the current locale
     */
    public BaseTransactionWorkflow(TransactionOperations transactionProcessor, Configuration configuration, Locale locale) {
        this.configuration = configuration;
        this.transactionProcessor = transactionProcessor;
        this.locale = locale;
    }

    public WorkflowInteraction getWorkflowInteraction() {
        return workflowInteraction;
    }

    /**
     * Returns the transaction processor
     *
     * @return the used transaction processor
     */
    protected TransactionOperations getTransactionProcessor() {
        return transactionProcessor;
    }

    /**
     * Returns the current configuration
     *
     * @return the current configuration
     */
    protected Configuration getConfiguration() {
        return configuration;
    }

    @Override
    public boolean canBeAborted() {
        // With no abort delegate the answer is false rather than an exception.
        if (workflowAbort == null) {
            return false;
        } else {
            return workflowAbort.canBeAborted();
        }
    }

    @Override
    public void abort(final SimpleCallback callback) {
        // With no delegate the callback is not called at all, so a caller waiting on it gets no
        // reply.
        if (workflowAbort != null) workflowAbort.abort(callback);

    }

    @Override
    public void abortAsResultOfAccessoryDisconnect() {
        if (workflowAbort != null) workflowAbort.abortAsResultOfAccessoryDisconnect();
    }

    @Override
    public void continueWithAction(final TransactionAction action, final TransactionActionResponse response) {
        // The response is forwarded only when an interaction delegate is set; otherwise it is
        // discarded.
        if (workflowInteraction != null) workflowInteraction.continueWithAction(action, response);
    }

    @Override
    public void requestAction(final TransactionAction action, final TransactionActionSupport actionSupport) {
        // Action requests bypass the interaction delegate and go straight to the transaction
        // listener.
        returnTransactionActionRequired(action, actionSupport);
    }

    /**
     * Returns the transaction approval to the transaction listener
     */
    protected void returnTransactionApproval() {
        // workflow is finished, transaction state needs to be updated
        transaction.propagateStateChange(TransactionState.ENDED);

        // The state is ENDED before the listener runs, so the listener sees the final state. A
        // null listener only skips the notification, but the transaction must already be set or
        // the state change throws.
        if (transactionListener != null) {
            transactionListener.onTransactionApproved(transaction);
        }
    }

    /**
     * Returns the transaction declined callback to the transaction listener
     */
    protected void returnTransactionDecline() {
        // workflow is finished, transaction state needs to be updated
        transaction.propagateStateChange(TransactionState.ENDED);

        if (transactionListener != null) {
            transactionListener.onTransactionDeclined(transaction);
        }
    }

    /**
     * Returns the transaction failure callback to the transaction listener
     */
    protected void returnTransactionFailure(final MposError error) {
        // workflow is finished, transaction state needs to be updated
        transaction.propagateStateChange(TransactionState.ENDED);

        if (transactionListener != null) {
            transactionListener.onTransactionFailure(transaction, error);
        }
    }

    /**
     * Returns the transaction action required callback to the transaction listener
     */
    protected void returnTransactionActionRequired(final TransactionAction action, final TransactionActionSupport actionSupport) {
        // Unlike the terminal callbacks, this leaves the transaction state unchanged because the
        // workflow continues after the action.
        if (transactionListener != null) {
            transactionListener.onTransactionActionRequired(transaction, action, actionSupport);
        }
    }

    /**
     * Returns the transaction aborted callback to the transaction listener
     */
    protected void returnTransactionAbort() {
        // workflow is finished, transaction state needs to be updated
        transaction.propagateStateChange(TransactionState.ENDED);

        if (transactionListener != null) {
            transactionListener.onTransactionAborted(transaction);
        }
    }

    /**
     * Sets the transaction
     *
     * @param transaction the setable transaction
     */
    protected void setTransaction(final DefaultTransaction transaction) {
        this.transaction = transaction;
    }

    /**
     * Sets the transaction listener
     *
     * @param transactionListener the transaction listener
     */
    protected void setTransactionListener(final TransactionListener transactionListener) {
        this.transactionListener = transactionListener;
    }

    /**
     * Returns the transaction
     *
     * @return the transaction
     */
    protected DefaultTransaction getTransaction() {
        return transaction;
    }

    /**
     * Both delegates are replaced together. Passing nulls makes the workflow non-abortable and
     * discards interaction responses.
     */
    protected void updateAbortInteractionWorkflows(final AbortableWorkflow workflowAbort,
                                                   final WorkflowInteraction workflowInteraction) {
        this.workflowAbort = workflowAbort;
        this.workflowInteraction = workflowInteraction;
    }

}
