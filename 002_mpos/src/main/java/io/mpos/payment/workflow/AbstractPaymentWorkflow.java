package io.mpos.payment.workflow;

import io.mpos.errors.MposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionresponse.TransactionActionResponse;
import io.mpos.internal.abort.ProcessingOption.AccessoryBehavior;
import io.mpos.payment.callbacks.EmptyWorkflowCallback;
import io.mpos.workflow.nfc.PaymentWorkflow;

/**
 * Base for the payment workflow steps. Every notification to the controller is dropped once
 * abort() has set status to ABORT, and with a null controller nothing is delivered.
 */
public abstract class AbstractPaymentWorkflow extends WorkflowStep {

    // enclosing controller that receives the results of the workflow
    protected EmptyWorkflowCallback controller;

    // transaction in consideration
    protected DefaultTransaction transaction;

    // provider instance the entire workflow interacts with
    protected DefaultProvider provider;

    // the accessory handler, can be null
    protected PaymentWorkflow accessoryHandler;

    // the workflow status indicator, set to ABORT when workflow must be aborted
    protected ContinueOrAbort status;

    private Profiler profiler;

    /**
     * Creates an abstract payment workflow that distributes results to the controller and provides basic accessory
     * interaction to child classes.
     * 
     * @param transaction
     *            the transaction currently in use
     * @param provider
     *            a valid provider instance
     * @param accessoryHandler
     *            an accessory handler, can be 'null'
     * @param controller
     *            a workflow callback handler, can be 'null'
     */
    public AbstractPaymentWorkflow(final DefaultTransaction transaction, final DefaultProvider provider, final PaymentWorkflow accessoryHandler, EmptyWorkflowCallback controller) {
        this.profiler = Profiler.getInstance();

        this.transaction = transaction;
        this.provider = provider;
        this.accessoryHandler = accessoryHandler;
        this.controller = controller;
    }

    /**
     * Processes an action response delivered from the host implementation; ignored by default.
     * 
     * @param action
     *            the action that was requested
     * @param response
     *            the response to the action
     */
    @Override
    public void onActionResponse(TransactionAction action, TransactionActionResponse response) {
    }

    /**
     * Finishes this workflow successfully.
     */
    protected void finish() {

        // status starts as null and this class only ever sets it to ABORT, so any value other than
        // ABORT means continue.
        if (status == ContinueOrAbort.ABORT) {
            return;
        }

        if (this.controller != null) {
            this.controller.onFinished();
        }
    }

    /**
     * Fails the enclosing workflow with 'Error'
     * 
     * @param error
     *            the error to pass in to the indicate the failure reason.
     */
    protected void fail(MposError error) {

        if (status == ContinueOrAbort.ABORT) {
            return;
        }

        if (this.controller != null) {
            this.controller.onError(error);
        }
    }

    /**
     * Notifies the controller via its timeout callback.
     */
    protected void notifyReady() {

        if (status == ContinueOrAbort.ABORT) {
            return;
        }

        if (this.controller != null) {
            // A ready notification is delivered through the controller's onTimeout callback.
            this.controller.onTimeout();
        }
    }

    /**
     * Marks the workflow as aborted, so that all further processing steps and controller notifications are skipped.
     */
    @Override
    public void abort() {
        // Only a flag: nothing in flight is cancelled. Callbacks that arrive later still run, but
        // their status checks turn them into no-ops. The flag is never reset.
        this.status = ContinueOrAbort.ABORT;
    }

    /*
     * Implementation Details:
     * 
     * If a card is present, the accessory shows the idle screen once the card is removed. Otherwise the idle screen
     * is shown right after the timeout.
     */
    public void setIdleScreenTimer() {

        if (status == ContinueOrAbort.ABORT) {
            return;
        }

        // With a card present, the idle screen waits for card removal. Otherwise the card-removal
        // setting is cleared and the display module's timeout starts right away.
        if (transaction.getAccessory().isCardPresent()) {
            Log.t("AbstractPaymentWorkflowFragment", "setting idle screen timer to fire after removal");
            transaction.getAccessory().showIdleScreenTimerAfterCardRemoval(true);
        } else {
            Log.t("AbstractPaymentWorkflowFragment", "setting idle screen timer to fire now!");
            transaction.getAccessory().showIdleScreenTimerAfterCardRemoval(false);
            transaction.getAccessory().getDisplayModule().displayIdleScreenAfterTimeout();
        }
    }

    // propagate an approved to the controller
    public void notifyApproved() {
        if (status == ContinueOrAbort.ABORT) {
            return;
        }

        if (this.controller != null) {
            this.controller.onProceed();
        }
    }

    // propagate a declined to the controller
    public void notifyDeclined() {
        if (status == ContinueOrAbort.ABORT) {
            return;
        }

        if (this.controller != null) {
            this.controller.onRejected();
        }
    }

    // propagate a pending to the controller
    public void notifyPending() {
        if (status == ContinueOrAbort.ABORT) {
            return;
        }

        if (this.controller != null) {
            // A pending result is delivered through onConfirmed.
            this.controller.onConfirmed();
        }
    }

    // propagate a replacement to the controller
    public void notifyReplacement(DefaultTransaction oldTransaction, DefaultTransaction newTransaction) {
        if (status == ContinueOrAbort.ABORT) {
            return;
        }

        if (this.controller != null) {
            // Arguments are passed in the given order; callers decide which transaction counts as
            // old and which as new.
            this.controller.onTransactionsUpdated(oldTransaction, newTransaction);
        }
    }

    protected Profiler getProfiler() {
        return profiler;
    }

    /**
     * Quick Chip is on when the provider's processing options contain
     * AccessoryBehavior.QUICK_CHIP; the provider's resource handler chain is dereferenced without
     * checks.
     */
    protected boolean isQuickChipEnabled() {
        return provider.getResourceHandler().getProcessingOptionsContainer().getAccessoryBehaviors()
                .contains(AccessoryBehavior.QUICK_CHIP);
    }
}
