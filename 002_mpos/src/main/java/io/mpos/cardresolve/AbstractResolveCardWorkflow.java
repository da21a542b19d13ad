/*
 * Base card-detection workflow that takes a transaction from waiting for a card to a final outcome
 * and reports that outcome to an operation listener. start(listener) stores the listener, marks
 * the transaction as awaiting a card, and hands off to the subclass hook runSecondaryChecks.
 * Subclasses report back through notifySuccess, notifyCancel, notifyFailure or notifyUpgrade. Each
 * failure, cancel and abort path sets the transaction status and code, switches interactionState
 * to ABORT, and replaces currentWorkflow with a follow-up step whose callback ends in a listener
 * or completion-callback call. Action responses go first to the accessory modules and then to
 * whichever step currentWorkflow holds.
 */
package io.mpos.cardresolve;

import io.mpos.resolvecard.CardDetectionState;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.payment.callbacks.EmptyWorkflowCallback;
import io.mpos.payment.callbacks.ResultCallback;
import io.mpos.payment.workflow.AbortCardWorkflow;
import io.mpos.payment.workflow.AbortTransactionWorkflow;
import io.mpos.payment.workflow.CompletionWorkflow;
import io.mpos.payment.workflow.TransactionErrorWorkflow;
import io.mpos.payment.workflow.WorkflowStep;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessCancelUpgradeFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.events.providercomponent.TransactionStateChangedBusEvent;
import io.mpos.shared.helper.Log;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.PaymentDetailsSchemesContainer;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.workflows.WorkflowInteraction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.actionresponse.TransactionActionResponse;
import io.mpos.workflow.Workflow;
import io.mpos.workflow.nfc.PaymentWorkflow;

import java.util.List;

public abstract class AbstractResolveCardWorkflow extends PaymentWorkflow implements Workflow, WorkflowInteraction {

    /**
     * The step now running. Every failure, cancel and abort path overwrites it, so
     * continueWithAction and abort calls reach only the latest step. It is null until a step
     * starts.
     */
    WorkflowStep currentWorkflow;

    /**
     * Decides which interfaces and prompt runSecondaryChecks uses. It starts at WAITING_FOR_CARD;
     * subclasses change it during detection, and setState changes it from outside.
     */
    CardDetectionState state = CardDetectionState.WAITING_FOR_CARD;
    /**
     * NORMAL while detection runs and ABORT once any failure, cancel or abort path begins. It is
     * changed only through setInteractionState, so bus listeners see every flip.
     */
    InteractionState interactionState = InteractionState.NORMAL;

    /**
     * Filled with all valid schemes when the workflow is constructed.
     */
    List<PaymentDetailsScheme> allowedSchemes;
    /**
     * Set by setCompletionListener. While it is null, completeSuccessfully and completeWithFailure
     * do nothing.
     */
    ResultCallback completionCallback;

    /**
     * Receives the detection outcome and is set by start(listener). While it is null,
     * notifySuccess, notifyCancel and notifyFailure drop the event.
     */
    GenericOperationSuccessCancelUpgradeFailureListener<DefaultTransaction, DefaultPaymentDetails> operationListener;

    public AbstractResolveCardWorkflow(DefaultProvider provider, DefaultTransaction transaction) {
        super(provider, transaction);
        this.transaction = transaction;
        this.allowedSchemes = PaymentDetailsSchemesContainer.getAllValidSchemes();
    }

    @Override
    public boolean isComplete() {
        // Returns true only in the NORMAL interaction state, so any switch to ABORT makes the
        // workflow report itself as incomplete.
        return interactionState == InteractionState.NORMAL;
    }

    public void start(GenericOperationSuccessCancelUpgradeFailureListener<DefaultTransaction, DefaultPaymentDetails> operationListener) {
        this.operationListener = operationListener;
        // AWAITING_CARD is propagated before the subclass starts prompting, so observers see it
        // before any card activity.
        transaction.propagateStateChange(TransactionState.AWAITING_CARD);
        runSecondaryChecks();
    }

    protected abstract void runSecondaryChecks();

    @Override
    public void continueWithAction(TransactionAction transactionAction, TransactionActionResponse response) {
        // The accessory's interaction and display modules get the response first, then the running
        // step if there is one.
        continueAccessoryAction(transactionAction, response);

        if (currentWorkflow != null) {
            currentWorkflow.onActionResponse(transactionAction, response);
        }
    }

    private void continueAccessoryAction(TransactionAction transactionAction, TransactionActionResponse response) {
        PaymentAccessory accessory = transaction.getAccessory();
        accessory.getInteractionModule().continueWithAction(transactionAction, response);
        accessory.getDisplayModule().continueWithAction(transactionAction, response);
    }

    protected void notifySuccess(DefaultPaymentDetails aPaymentDetails) {
        if (operationListener != null) {
            operationListener.onOperationSuccess(transaction, aPaymentDetails);
        }
    }

    /**
     * The reason is not passed on; the listener learns only that the transaction was cancelled.
     */
    protected void notifyCancel(AbstractCardProcessingModule.CancelReason reason) {
        if (operationListener != null) {
            operationListener.onOperationCancel(transaction);
        }
    }

    @Override
    protected void notifyFailure(MposError aError) {
        if (operationListener != null) {
            operationListener.onOperationFailure(transaction, aError);
        }
    }

    /**
     * Passes the code through unchanged. The subclass calls this when the shopper opts out while a
     * contactless upgrade is allowed.
     */
    protected void notifyUpgrade(int nfcCollisionError) {
        operationListener.onOperationUpgrade(transaction, nfcCollisionError);
    }

    /**
     * Storing the callback also starts an abort. If the workflow is already in ABORT, the callback
     * fails at once with TRANSACTION_NO_LONGER_ABORTABLE. Otherwise the workflow switches to
     * ABORT, aborts the running step and the accessory modules, and then runs the
     * device-then-gateway abort chain, whose end calls the stored callback.
     */
    @Override
    public void setCompletionListener(ResultCallback completionCallback) {
        this.completionCallback = completionCallback;
        if (interactionState == InteractionState.ABORT) {
            completeWithFailure(new DefaultMposError(ErrorType.TRANSACTION_NO_LONGER_ABORTABLE));
        } else {
            setInteractionState(InteractionState.ABORT);
            if (currentWorkflow != null) {
                currentWorkflow.abort();
            }
            transaction.getAccessory().modulesShouldAbort();
            abortLocally();
        }
    }

    @Override
    protected void completeSuccessfully() {
        if (completionCallback != null)
            completionCallback.success();
    }

    @Override
    protected void completeWithFailure(MposError aError) {
        if (completionCallback != null)
            completionCallback.failure(aError);
    }

    @Override
    public void start() {
        setInteractionState(InteractionState.ABORT);
        if (currentWorkflow != null) {
            currentWorkflow.abort();
        }
        abortOnDisconnect();
    }

    @Override
    protected void failWithCode(TransactionStatusDetailsCodes codes) {
        // Records the given code under ERROR status. Because the status is then already ERROR,
        // fail keeps this code instead of writing the generic one.
        transaction.setStatus(TransactionStatus.ERROR);
        transaction.getStatusDetails().setCode(codes);
        fail();
    }

    @Override
    protected void fail() {
        setInteractionState(InteractionState.ABORT);

        // A code set earlier, for example by failWithCode, is kept. Only a transaction not yet in
        // ERROR gets the generic terminal-error code.
        if (transaction.getStatus() != TransactionStatus.ERROR) {
            transaction.setStatus(TransactionStatus.ERROR);
            transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
        }
        // Both callbacks report transaction.getError(), so an error stored earlier through
        // setError reaches the listener whether or not the error step succeeds.
        currentWorkflow = new TransactionErrorWorkflow(transaction, provider, this, new EmptyWorkflowCallback() {
            @Override
            public void onFinished() {
                notifyFailure(transaction.getError());
            }

            @Override
            public void onError(MposError error) {
                notifyFailure(transaction.getError());
            }
        });
        currentWorkflow.start();
    }

    protected void handleCancel(final AbstractCardProcessingModule.CancelReason reason) {
        // Marks the transaction aborted and runs the abort step. On success the listener hears a
        // cancel. If the abort step fails, fail runs, and because the status is ABORTED rather
        // than ERROR it becomes ERROR with the terminal-error code.
        transaction.setStatus(TransactionStatus.ABORTED);
        setInteractionState(InteractionState.ABORT);

        // Only card removal and shopper cancel set a code; any other reason leaves the status
        // details code as it was.
        if (reason == AbstractCardProcessingModule.CancelReason.CARD_REMOVED) {
            transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_SHOPPER_REMOVED_CARD);
        } else if (reason == AbstractCardProcessingModule.CancelReason.USER_CANCELED) {
            transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
        }

        currentWorkflow = new AbortTransactionWorkflow(transaction, provider, new EmptyWorkflowCallback() {
            @Override
            public void onFinished() {
                notifyCancel(reason);
            }

            @Override
            public void onError(MposError error) {
                fail();
            }
        });
        currentWorkflow.start();
    }

    @Override
    protected void abortWithCode(TransactionStatusDetailsCodes codes) {
        // Declines with the given code. Unlike handleCancel, the end is reported as a failure
        // carrying transaction.getError().
        transaction.setStatus(TransactionStatus.DECLINED);
        transaction.getStatusDetails().setCode(codes);
        setInteractionState(InteractionState.ABORT);
        startAbortTransactionStep();
    }

    @Override
    protected void abortTransaction() {
        // An ERROR status keeps its code; any other status becomes ERROR with a shopper-aborted
        // code.
        if (transaction.getStatus() != TransactionStatus.ERROR) {
            transaction.setStatus(TransactionStatus.ERROR);
            transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
        }

        setInteractionState(InteractionState.ABORT);

        startAbortTransactionStep();
    }

    private void startAbortTransactionStep() {
        // Shared tail of abortWithCode and abortTransaction. Success reports the transaction's
        // error to the listener, and a failing abort step escalates to fail.
        currentWorkflow = new AbortTransactionWorkflow(transaction, provider, new EmptyWorkflowCallback() {
            @Override
            public void onFinished() {
                notifyFailure(transaction.getError());
            }

            @Override
            public void onError(MposError error) {
                fail();
            }
        });
        currentWorkflow.start();
    }

    @Override
    public void abortLocally() {
        // A local abort always starts on the device; abortOnDevice then moves on to the gateway.
        abortOnDevice();
    }

    @Override
    protected void abortOnDevice() {
        Log.d("AbstractResolveCardWorkflow", "aborting on device");

        // Both outcomes continue to abortAtGateway, so a device that cannot abort does not stop
        // the gateway abort.
        currentWorkflow = new AbortCardWorkflow(transaction, provider, new EmptyWorkflowCallback() {
            @Override
            public void onFinished() {
                abortAtGateway();
            }

            @Override
            public void onError(MposError error) {
                abortAtGateway();
            }
        });
        currentWorkflow.start();
    }

    @Override
    public void abortAtGateway() {
        Log.d("AbstractResolveCardWorkflow", "aborting at gateway");
        // Ends the merchant abort chain. The listener gets TRANSACTION_ABORTED and the completion
        // callback succeeds. If the gateway step fails, the completion callback fails with that
        // error and the transaction then goes through fail.
        transaction.setStatus(TransactionStatus.ABORTED);
        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
        currentWorkflow = new AbortTransactionWorkflow(transaction, provider, new EmptyWorkflowCallback() {
            @Override
            public void onFinished() {
                notifyFailure(new DefaultMposError(ErrorType.TRANSACTION_ABORTED));
                completeSuccessfully();
            }

            @Override
            public void onError(MposError error) {
                completeWithFailure(error);
                fail();
            }
        });
        currentWorkflow.start();
    }

    @Override
    public void abortOnDisconnect() {
        Log.d("AbstractResolveCardWorkflow", "aborting because of disconnect");
        // The terminal error is marked up front, and both callbacks of the completion step report
        // the same accessory-disconnected error.
        transaction.setStatus(TransactionStatus.ERROR);
        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);

        //accessory is disconnected, no need to try to abort something at the accessory
        currentWorkflow = new CompletionWorkflow(transaction, provider, new EmptyWorkflowCallback() {
            @Override
            public void onFinished() {
                notifyFailure(new DefaultMposError(ErrorType.ACCESSORY_ERROR, "accessory disconnected"));
            }

            @Override
            public void onError(MposError error) {
                notifyFailure(new DefaultMposError(ErrorType.ACCESSORY_ERROR, "accessory disconnected"));
            }
        });
        currentWorkflow.start();
    }

    /**
     * runSecondaryChecks reads this value, so a change takes effect on the next start(listener).
     */
    public void setState(CardDetectionState state) {
        this.state = state;
    }

    public void setInteractionState(InteractionState interactionState) {
        // Posts a TransactionStateChangedBusEvent only when isComplete changes. For example,
        // NORMAL to ABORT posts once, while ABORT to ABORT posts nothing.
        boolean oldValue = isComplete();
        this.interactionState = interactionState;
        boolean newValue = isComplete();
        if (oldValue != newValue) {
            BusProvider.getInstance().post(new TransactionStateChangedBusEvent(transaction, transaction.getState(), isComplete()));
        }
    }

}
