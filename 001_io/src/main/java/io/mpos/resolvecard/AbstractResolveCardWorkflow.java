package io.mpos.resolvecard;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.internal.processing.TransactionOperations;
import io.mpos.internal.processing.callback.SimpleCallback;
import io.mpos.accessory.workflow.AbortableWorkflow;
import io.mpos.workflow.callbacks.TransactionCallbacks;
import io.mpos.workflow.magstripe.PaymentWorkflow;
import io.mpos.transactions.workflow.AbortTransactionWorkflow;
import io.mpos.transactions.workflow.AwaitCompletionWorkflow;
import io.mpos.transactions.workflow.CancelWorkflow;
import io.mpos.transactions.workflow.TransactionErrorWorkflow;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessCancelUpgradeFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.events.providercomponent.TransactionStateChangedBusEvent;
import io.mpos.shared.helper.Log;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.PaymentDetailsSchemesContainer;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.workflows.WorkflowInteraction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.actionresponse.TransactionActionResponse;

import java.util.Locale;

public abstract class AbstractResolveCardWorkflow extends PaymentWorkflow implements AbortableWorkflow, WorkflowInteraction {

    protected CardDetectionState state;

    /**
     * Only two phases are used. ICC_ONLY means the workflow can still be aborted, and
     * MAGSTRIPE_ONLY means it no longer can.
     */
    private int abortPhase = InterfaceSet.ICC_ONLY;
    private GenericOperationSuccessCancelUpgradeFailureListener<DefaultTransaction, DefaultPaymentDetails> operationListener;

    @Override
    public boolean canBeAborted() {
        return abortPhase == InterfaceSet.ICC_ONLY;
    }

    public AbstractResolveCardWorkflow(TransactionOperations transactionOperations, Configuration configuration, Locale locale, DefaultTransaction initialTransaction) {
        super(transactionOperations, configuration, locale, initialTransaction);
        state = CardDetectionState.WAITING_FOR_CARD;
        PaymentDetailsSchemesContainer.getAllValidSchemes();
    }

    public final void start(GenericOperationSuccessCancelUpgradeFailureListener<DefaultTransaction, DefaultPaymentDetails> operationListener) {
        // The listener is stored before startWorkflow() runs, so results reported during startup
        // reach it.
        this.operationListener = operationListener;
        transaction.propagateStateChange(TransactionState.AWAITING_CARD);
        startWorkflow();
    }

    protected abstract void startWorkflow();

    @Override
    public void continueWithAction(TransactionAction action, TransactionActionResponse response) {
        PaymentAccessory accessory = transaction.getAccessory();
        accessory.getInteractionModule().continueWithAction(action, response);
        accessory.getDisplayModule().continueWithAction(action, response);

        // The response goes to the interaction and display modules first. After that it goes to
        // whichever fragment is currently running, if any.
        if (workflowFragment != null) {
            workflowFragment.onActionResponse(action, response);
        }
    }

    protected void returnSuccess(DefaultPaymentDetails paymentDetails) {
        if (operationListener != null) {
            operationListener.onOperationSuccess(transaction, paymentDetails);
        }
    }

    protected void returnCancel(AbstractCardProcessingModule.CancelReason cancelReason) {
        if (operationListener != null) {
            operationListener.onOperationCancel(transaction);
        }
    }

    @Override
    protected void returnFailure(MposError error) {
        if (operationListener != null) {
            operationListener.onOperationFailure(transaction, error);
        }
    }

    protected final void returnUpgrade(int resultCode) {
        // Only valid after start(), because operationListener is used here without a null check.
        operationListener.onOperationUpgrade(transaction, resultCode);
    }

    @Override
    public void abort(final SimpleCallback listener) {
        abortListener = listener;

        // A second abort, after the phase has flipped, fails immediately with
        // TRANSACTION_NO_LONGER_ABORTABLE. abortListener was already replaced above, so that
        // failure goes to the newest caller.
        if (abortPhase == InterfaceSet.MAGSTRIPE_ONLY) {
            returnAbortFailure(new DefaultMposError(ErrorType.TRANSACTION_NO_LONGER_ABORTABLE));
            return;
        }

        // The phase is flipped before any abort work starts, so a repeated abort() is rejected.
        // canBeAborted() turns false here, which posts one state-changed event.
        setAbortPhase(InterfaceSet.MAGSTRIPE_ONLY);
        if (workflowFragment != null) {
            workflowFragment.reset();
        }

        // The accessory modules are told to abort before the cancel and gateway steps run.
        transaction.getAccessory().modulesShouldAbort();

        internalAbortTransactionTriggeredByIntegrator();
    }

    @Override
    protected void returnAbortSuccess() {
        if (abortListener != null) abortListener.success();
    }

    @Override
    protected void returnAbortFailure(final MposError error) {
        if (abortListener != null) abortListener.failure(error);
    }

    @Override
    public void abortAsResultOfAccessoryDisconnect() {
        // Unlike abort(), a disconnect does not check the current phase and does not tell the
        // modules to abort. It always proceeds.
        setAbortPhase(InterfaceSet.MAGSTRIPE_ONLY);
        if (workflowFragment != null) {
            workflowFragment.reset();
        }

        internalAbortTransactionAsResultOfAccessoryDisconnect();
    }

    @Override
    protected void errorTransaction() {
        setAbortPhase(InterfaceSet.MAGSTRIPE_ONLY);
        // An existing ERROR status keeps its earlier details code. Only other statuses get
        // ERROR_TERMINAL_ERROR.
        if (transaction.getStatus() != TransactionStatus.ERROR) {
            transaction.setStatus(TransactionStatus.ERROR);
            transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
        }
        // Each step replaces workflowFragment. reset() and continueWithAction() therefore always
        // reach the most recent fragment.
        workflowFragment = new TransactionErrorWorkflow(transaction, AbstractResolveCardWorkflow.this, new TransactionCallbacks() {
            @Override
            public void success() {
                // Both outcomes of the error workflow report the same error held on the
                // transaction.
                returnFailure(transaction.getError());
            }

            @Override
            public void failure(MposError error) {
                returnFailure(transaction.getError());
            }
        });
        workflowFragment.execute();
    }

    protected final void abortWithReason(final AbstractCardProcessingModule.CancelReason reason) {
        transaction.setStatus(TransactionStatus.ABORTED);
        setAbortPhase(InterfaceSet.MAGSTRIPE_ONLY);
        // Any other reason sets ABORTED and leaves the status details code unchanged.
        if (reason == AbstractCardProcessingModule.CancelReason.CARD_REMOVED) {
            transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_SHOPPER_REMOVED_CARD);
        } else if (reason == AbstractCardProcessingModule.CancelReason.USER_CANCELED) {
            transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
        }
        workflowFragment = new AbortTransactionWorkflow(transaction, this, new TransactionCallbacks() {
            @Override
            public void success() {
                returnCancel(reason);
            }

            @Override
            public void failure(MposError error) {
                // If the abort workflow fails, the transaction escalates to the error path instead
                // of reporting a cancel.
                errorTransaction();
            }
        });

        workflowFragment.execute();
    }

    @Override
    protected void abortTransaction(TransactionStatusDetailsCodes statusDetailsCodes) {
        transaction.setStatus(TransactionStatus.DECLINED);
        transaction.getStatusDetails().setCode(statusDetailsCodes);
        abortTransaction();
    }

    @Override
    protected void abortTransaction() {
        if (transaction.getStatus() != TransactionStatus.ERROR && transaction.getStatus() != TransactionStatus.DECLINED) {
            transaction.setStatus(TransactionStatus.ERROR);
            transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
        }
        setAbortPhase(InterfaceSet.MAGSTRIPE_ONLY);
        // On success the operation ends as a failure carrying the transaction's error, not as a
        // cancel.
        workflowFragment = new AbortTransactionWorkflow(transaction, AbstractResolveCardWorkflow.this, new TransactionCallbacks() {
            @Override
            public void success() {
                returnFailure(transaction.getError());
            }

            @Override
            public void failure(MposError error) {
                errorTransaction();
            }
        });
        workflowFragment.execute();
    }

    @Override
    public void internalAbortTransactionTriggeredByIntegrator() {
        internalAbortTransactionTriggeredByIntegrator_onDevice();
    }

    @Override
    protected void internalAbortTransactionTriggeredByIntegrator_onDevice() {
        Log.d("AbstractResolveCardWorkflow", "aborting on device");
        // The device-cancel outcome never stops the flow. Both branches continue to the gateway
        // abort.
        workflowFragment = new CancelWorkflow(transaction, AbstractResolveCardWorkflow.this, new TransactionCallbacks() {
            @Override
            public void success() {
                internalAbortTransactionTriggeredByIntegrator_atGateway();
            }

            @Override
            public void failure(MposError error) {
                internalAbortTransactionTriggeredByIntegrator_atGateway();
            }
        });
        workflowFragment.execute();
    }

    @Override
    public void internalAbortTransactionTriggeredByIntegrator_atGateway() {
        Log.d("AbstractResolveCardWorkflow", "aborting at gateway");
        transaction.setStatus(TransactionStatus.ABORTED);
        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
        workflowFragment = new AbortTransactionWorkflow(transaction, AbstractResolveCardWorkflow.this, new TransactionCallbacks() {
            @Override
            public void success() {
                // The operation listener receives the TRANSACTION_ABORTED failure before the abort
                // listener is told of success.
                returnFailure(new DefaultMposError(ErrorType.TRANSACTION_ABORTED));
                returnAbortSuccess();
            }

            @Override
            public void failure(MposError error) {
                // The abort caller learns of the failure first. errorTransaction() then ends the
                // operation through returnFailure.
                returnAbortFailure(error);
                errorTransaction();
            }
        });
        workflowFragment.execute();
    }

    @Override
    public void internalAbortTransactionAsResultOfAccessoryDisconnect() {
        Log.d("AbstractResolveCardWorkflow", "aborting because of disconnect");
        transaction.setStatus(TransactionStatus.ERROR);
        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
        // Both outcomes end in the same ACCESSORY_ERROR failure, whatever the completion workflow
        // reports.
        workflowFragment = new AwaitCompletionWorkflow(transaction, AbstractResolveCardWorkflow.this, new TransactionCallbacks() {
            @Override
            public void success() {
                returnFailure(new DefaultMposError(ErrorType.ACCESSORY_ERROR, "accessory disconnected"));
            }

            @Override
            public void failure(MposError error) {
                returnFailure(new DefaultMposError(ErrorType.ACCESSORY_ERROR, "accessory disconnected"));
            }
        });
        workflowFragment.execute();
    }


    public final void setState(CardDetectionState state) {
        this.state = state;
    }

    // Posts a state change event only when the abortability actually flips.
    private void setAbortPhase(int phase) {
        boolean previousValue = canBeAborted();
        abortPhase = phase;
        if (previousValue != canBeAborted()) {
            BusProvider.getInstance().post(new TransactionStateChangedBusEvent(transaction, transaction.getState(), canBeAborted()));
        }
    }

}
