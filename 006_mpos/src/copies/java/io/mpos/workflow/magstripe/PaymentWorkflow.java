/*
 * Drives one card transaction from start to final result on top of accessory modules and
 * server-backed workflow fragments. A subclass's internalStart runs on a background task and then
 * calls the protected step methods. Each step or handler puts a new WorkflowFragment into
 * workflowFragment and executes it. Its TransactionResultAdapter callbacks chain to the next step
 * or to the void, error or abort paths. Outcomes reach the integrator through transactionListener,
 * and abort outcomes through abortListener. The private state field decides abortability, and
 * every change to it goes through updateInternalWorkflowState.
 */
package io.mpos.workflow.magstripe;

import bolts.Continuation;
import bolts.Task;

import io.mpos.core.TransactionService;
import io.mpos.network.ErrorStatusMapper;
import io.mpos.emv.priority.ProcessingOptionsContainer;
import io.mpos.accessory.workflow.AbstractWorkflow;
import io.mpos.accessory.workflow.WorkflowControl;
import io.mpos.emv.aid.AidEvaluatorFactory;
import io.mpos.payment.workflow.request.AbortStep;
import io.mpos.payment.workflow.request.CardProcessingAbortStep;
import io.mpos.payment.workflow.request.ErrorStep;
import io.mpos.payment.workflow.request.OnlineAuthorizationStep;
import io.mpos.payment.workflow.request.OnlineCompletionStep;
import io.mpos.payment.workflow.request.RequestIdentificationFragment;
import io.mpos.payment.workflow.request.WorkflowFragment;
import io.mpos.payment.workflow.request.WorkflowFragmentFactory;
import io.mpos.transactions.callbacks.DccSelectionListener;
import io.mpos.transactions.callbacks.OperationCallback;
import io.mpos.transactions.callbacks.TransactionResultAdapter;
import io.mpos.transactions.callbacks.VerificationListener;
import io.mpos.resolvecard.CardDetectionState;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.platform.AbstractImageHelper;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.CardProcessingContinueTransactionListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.concurrent.ConcurrentHelper;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.events.providercomponent.TransactionStateChangedBusEvent;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsFallbackReason;
import io.mpos.shared.provider.ProcessingOptions;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.workflows.PaymentWorkflowState;
import io.mpos.shared.workflows.evaluator.AidEvaluator;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.actionresponse.TransactionActionResponse;
import io.mpos.transactions.actionsupport.TransactionActionSupport;

import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Abstract base for payment workflows: subclasses supply internalStart and reuse the protected
 * steps, error paths and helpers below, all of which act on the single transaction held here.
 */
public abstract class PaymentWorkflow extends AbstractWorkflow implements WorkflowControl {

    /**
     * Tag passed to every Log call in this class.
     */
    private static final String TAG = "PaymentWorkflow";

    /**
     * Starts in PREPAYMENT, the only state in which canBeAborted returns true; it is assigned only
     * inside updateInternalWorkflowState.
     */
    private PaymentWorkflowState state = PaymentWorkflowState.PREPAYMENT;

    /**
     * Set once by init, which rejects null, so the methods here use it without null checks.
     */
    protected DefaultTransaction transaction;
    protected TransactionService transactionProcessor;
    /**
     * Stored by start; the return* methods skip notification while it is null, but requestAction
     * calls it without a check.
     */
    protected PaymentWorkflowListener transactionListener;
    /**
     * Stored by abort so that returnAbortSuccess and returnAbortFailure can answer that call; both
     * are no-ops while it is null.
     */
    protected OperationCallback abortListener;
    /**
     * The fragment currently running; each step replaces it before calling execute, so
     * continueWithAction and abort reach only the most recent one.
     */
    protected WorkflowFragment workflowFragment;
    /**
     * Only the six-argument constructor sets this; otherwise it stays null and is still passed to
     * createSignatureFragment in step4_signature.
     */
    protected AbstractImageHelper abstractImageHelper;
    private Configuration configuration;
    private Locale locale;

    /**
     * Built in init from the configuration's processing options and used by getAidEvaluator.
     */
    private AidEvaluatorFactory aidEvaluatorFactory;

    /**
     * Variant that also supplies the image helper needed for signature capture.
     */
    public PaymentWorkflow(final TransactionService transactionProcessor,
                           final Configuration configuration,
                           final Locale locale,
                           final DefaultTransaction defaultTransaction,
                           final WorkflowFragmentFactory workflowFragmentFactory,
                           AbstractImageHelper abstractImageHelper) {
        super(workflowFragmentFactory);
        init(transactionProcessor, configuration, locale, defaultTransaction);
        this.abstractImageHelper = abstractImageHelper;
    }

    /**
     * Leaves abstractImageHelper null, so signature fragments created by step4_signature receive
     * null.
     */
    public PaymentWorkflow(final TransactionService transactionProcessor,
                           final Configuration configuration,
                           final Locale locale,
                           final DefaultTransaction defaultTransaction,
                           final WorkflowFragmentFactory workflowFragmentFactory) {
        super(workflowFragmentFactory);
        init(transactionProcessor, configuration, locale, defaultTransaction);
    }

    /**
     * Shared by both constructors. A null transaction throws IllegalArgumentException, and
     * configuration must not be null because its processing options container is read here. The
     * transaction processor and locale are stored unchecked.
     */
    private void init(final TransactionService transactionProcessor, final Configuration configuration,
                      final Locale locale, DefaultTransaction defaultTransaction) {
        if (defaultTransaction == null) {
            throw new IllegalArgumentException("The transaction must not be null");
        }
        this.transaction = defaultTransaction;
        this.transactionProcessor = transactionProcessor;
        this.configuration = configuration;
        this.locale = locale;
        aidEvaluatorFactory = new AidEvaluatorFactory(configuration.getProcessingOptionsContainer());
    }

    public TransactionService getTransactionProcessor() {
        return transactionProcessor;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public Locale getLocale() { return locale; }

    /**
     * True only in PREPAYMENT. updateInternalWorkflowState compares this value before and after a
     * change to decide whether to post a bus event.
     */
    @Override
    public boolean canBeAborted() {
        return getState() == PaymentWorkflowState.PREPAYMENT;
    }

    /**
     * The listener is stored before the background task is scheduled, so any result that
     * internalStart reports already finds it. A cancelled or faulted task is turned into a failure
     * report. If that report itself throws, the task's original error is rethrown on the main
     * thread so it is not lost.
     */
    @Override
    public void start(final PaymentWorkflowListener transactionListener) {
        this.transactionListener = transactionListener;
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                internalStart();
                return null;
            }
        }).continueWith(new Continuation<Object, Object>() {
            @Override
            public Object then(Task<Object> task) {
                if (task.isCancelled() || task.isFaulted()) {
                    try {
                        // Wraps the task's error so the integrator gets a transaction failure
                        // instead of a silent stop.
                        returnFailure(new DefaultMposError(task.getError()));
                    } catch (Exception e) {
                        // Reached when returnFailure throws, for example while resetting accessory
                        // modules; the original error, not the new one, is raised.
                        ConcurrentHelper.throwUncaughtExceptionOnMainThread(task.getError());
                    }
                }
                return null;
            }
        });
    }

    /**
     * Entry point run on the background task started by start; an exception thrown here ends up in
     * returnFailure.
     */
    abstract protected void internalStart();

    /**
     * Requires start to have run first, since transactionListener is dereferenced directly here.
     */
    @Override
    public void requestAction(final TransactionAction transactionAction, final TransactionActionSupport actionSupport) {
        // notify the user that there is an action required, let them
        // decide how to continue.
        this.transactionListener.onTransactionActionRequired(transaction, transactionAction, actionSupport);
    }

    /**
     * Accessory modules get the response before the active fragment, so module-side state is
     * updated when the fragment resumes.
     */
    @Override
    public void continueWithAction(final TransactionAction transactionAction, final TransactionActionResponse actionResponse) {
        // pass the continue action to workflow modules.
        internalDistributeToModules(transactionAction, actionResponse);

        // pass the continue action also to the active workflow fragment
        // in case we are waiting for the user entry to continue processing.
        if (this.workflowFragment != null) {
            this.workflowFragment.continueWithAction(transactionAction, actionResponse);
        }
    }

    /**
     * Forwards to the interaction module first and then the display module; the transaction's
     * accessory must be set.
     */
    private void internalDistributeToModules(final TransactionAction transactionAction, final TransactionActionResponse actionResponse) {
        PaymentAccessory accessory = transaction.getAccessory();
        accessory.getInteractionModule().continueWithAction(transactionAction, actionResponse);
        accessory.getDisplayModule().continueWithAction(transactionAction, actionResponse);
    }

    /**
     * Allowed only in PREPAYMENT; any other state answers through the abort callback with
     * TRANSACTION_NO_LONGER_ABORTABLE. The callback is stored first so that both rejection and
     * later outcome can reach it. Switching to ABORT flips canBeAborted from true to false, so a
     * TransactionStateChangedBusEvent is posted. The running fragment is then stopped, modules are
     * reset, and the device-then-gateway abort chain runs. That chain builds AbortStep directly,
     * because abortTransaction would return at once now that the state is ABORT.
     */
    @Override
    public void abort(final OperationCallback operationCallback) {

        this.abortListener = operationCallback;

        if (this.getState() != PaymentWorkflowState.PREPAYMENT) {
            this.returnAbortFailure(new DefaultMposError(ErrorType.TRANSACTION_NO_LONGER_ABORTABLE));
            return;
        }

        if (this.getState() == PaymentWorkflowState.ABORT) {
            this.returnAbortFailure(new DefaultMposError(ErrorType.TRANSACTION_NO_LONGER_ABORTABLE));
            return;
        }

        this.updateInternalWorkflowState(PaymentWorkflowState.ABORT);

        if (this.workflowFragment != null) {
            this.workflowFragment.abort();
        }

        this.transaction.getAccessory().resetModules();

        this.internalAbortTransactionTriggeredByIntegrator();
    }

    /**
     * A transaction already APPROVED or ACCEPTED is treated as done: it moves to POST_PAYMENT,
     * reports AWAITING_COMPLETION and is returned as success. Any other status stops the fragment
     * and runs the disconnect completion, which always ends in an accessory error.
     */
    @Override
    public void abortAsResultOfAccessoryDisconnect() {
        if (transaction.getStatus()!= TransactionStatus.APPROVED && transaction.getStatus()!= TransactionStatus.ACCEPTED) {
            this.updateInternalWorkflowState(PaymentWorkflowState.ABORT);
            if (this.workflowFragment != null) {
                this.workflowFragment.abort();
            }
            this.internalAbortTransactionAsResultOfAccessoryDisconnect();
        } else {
            updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);
            transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);
            returnSuccess();
        }
    }

    /**
     * Sets DECLINED and the caller's code first, so the no-arg overload sees DECLINED and keeps
     * that code instead of writing its default.
     */
    protected void voidTransaction(TransactionStatusDetailsCodes errorType) {
        // set transaction status details and error it out.
        this.transaction.setStatus(TransactionStatus.DECLINED);
        this.transaction.getStatusDetails().setCode(errorType);
        this.voidTransaction();
    }

    /**
     * The default decline code is written only when the status is not already DECLINED. In the
     * cancel fragment, decline reports the transaction's stored error, while a fragment failure
     * moves to errorTransaction, which maps that error to a status code.
     */
    protected void voidTransaction() {
        if (this.transaction.getStatus() != TransactionStatus.DECLINED) {
            this.transaction.setStatus(TransactionStatus.DECLINED);
            this.transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
        }

        this.workflowFragment = this.getFragmentFactory().createCancelFragment(this.transaction, this, getTransactionProcessor(), new TransactionResultAdapter() {
            public void decline() {
                returnFailure(transaction.getError());
            }

            public void failure(final MposError mposError) {
                errorTransaction(mposError);
            }
        });
        this.workflowFragment.execute();
    }

    // call error transaction w/ generic details!
    protected void errorTransaction(MposError mposError) {
        // The mapper receives both the error type and the current status code, so the code already
        // on the transaction can affect the mapped result.
        errorTransaction(ErrorStatusMapper.mapToStatusDetailsCode(mposError.getErrorType(), transaction.getStatusDetails().getCode()), mposError);
    }

    /**
     * Status, code and error are set before the no-arg overload runs; because the status is
     * already ERROR there, the given code survives.
     */
    protected void errorTransaction(TransactionStatusDetailsCodes code, MposError mposError) {
        // set transaction status details and error it out.
        this.transaction.setStatus(TransactionStatus.ERROR);
        this.transaction.getStatusDetails().setCode(code);
        this.transaction.setError(mposError);
        this.errorTransaction();
    }


    /**
     * Writes ERROR_TERMINAL_ERROR only when the status is not already ERROR. If ErrorStep
     * succeeds, the stored error is reported. If it fails because of a server failure, the status
     * becomes INCONCLUSIVE because the outcome cannot be confirmed. In every failure case the
     * fragment's error replaces the stored one before it is reported.
     */
    protected void errorTransaction() {
        if (this.transaction.getStatus() != TransactionStatus.ERROR) {
            this.transaction.setStatus(TransactionStatus.ERROR);
            this.transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
        }

        this.workflowFragment = new ErrorStep(this.transaction, this, new TransactionResultAdapter() {
            public void success() {
                returnFailure(transaction.getError());
            }

            public void failure(final MposError mposError) {
                if (ErrorStatusMapper.isServerFailure(mposError)) {
                    transaction.setStatus(TransactionStatus.INCONCLUSIVE);
                }
                transaction.setError(mposError);
                returnFailure(transaction.getError());
            }
        });
        this.workflowFragment.execute();
    }

    /**
     * Sets ABORTED and the given code before the no-arg overload runs. That overload then finds
     * ABORTED and leaves the code unchanged.
     */
    protected void abortTransaction(TransactionStatusDetailsCodes errorType) {
        // check if transaction is already aborted and if yes don't overwrite status detail
        if (getState() == PaymentWorkflowState.ABORT) {
            return;
        }

        // set transaction status details and error it out.
        this.transaction.setStatus(TransactionStatus.ABORTED);
        this.transaction.getStatusDetails().setCode(errorType);
        this.abortTransaction();
    }

    /**
     * The ABORT guard makes repeated calls no-ops. For example, after CARD_REMOVED aborts, a later
     * USER_CANCELED does nothing, so the first status code stays. If AbortStep fails,
     * errorTransaction overwrites the ABORTED status with ERROR and ERROR_TERMINAL_ERROR.
     */
    protected void abortTransaction() {

        if (this.getState() == PaymentWorkflowState.ABORT) {
            return;
        }

        // set state
        this.updateInternalWorkflowState(PaymentWorkflowState.ABORT);

        // set transaction status details and error it out.
        if (this.transaction.getStatus() != TransactionStatus.ABORTED) {
            this.transaction.setStatus(TransactionStatus.ABORTED);
            this.transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
        }

        this.workflowFragment = new AbortStep(this.transaction, this, new TransactionResultAdapter() {
            public void success() {
                returnFailure(transaction.getError());
            }

            public void failure(final MposError mposError) {
                errorTransaction();
            }
        });
        this.workflowFragment.execute();
    }

    /**
     * Public entry to the integrator abort chain; it always starts on the device.
     */
    public void internalAbortTransactionTriggeredByIntegrator() {
        this.internalAbortTransactionTriggeredByIntegrator_onDevice();
    }

    /**
     * Device abort runs first. Either outcome continues to the gateway abort, so a device failure
     * does not stop the gateway from being told.
     */
    protected void internalAbortTransactionTriggeredByIntegrator_onDevice() {
        Log.d(TAG, "aborting on device");
        this.workflowFragment = new CardProcessingAbortStep(transaction, this, new TransactionResultAdapter() {
            public void success() {
                internalAbortTransactionTriggeredByIntegrator_atGateway();
            }

            public void failure(final MposError mposError) {
                internalAbortTransactionTriggeredByIntegrator_atGateway();
            }
        });
        this.workflowFragment.execute();
    }

    /**
     * Overwrites any earlier status with ABORTED and ABORTED_MERCHANT_ABORTED. On success, the
     * transaction listener gets TRANSACTION_ABORTED before the abort callback gets success. On
     * failure, the error path runs and the abort callback receives the fragment's error.
     */
    public void internalAbortTransactionTriggeredByIntegrator_atGateway() {
        Log.d(TAG, "aborting at gateway");
        // set transaction status details and error it out.
        this.transaction.setStatus(TransactionStatus.ABORTED);
        this.transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);

        this.workflowFragment = new AbortStep(transaction, this, new TransactionResultAdapter() {
            public void success() {
                returnFailure(new DefaultMposError(ErrorType.TRANSACTION_ABORTED));
                returnAbortSuccess();
            }

            public void failure(MposError mposError) {
                errorTransaction();
                returnAbortFailure(mposError);
            }
        });
        this.workflowFragment.execute();
    }

    /**
     * Marks the transaction ERROR with ERROR_TERMINAL_ERROR before OnlineCompletionStep runs. Both
     * outcomes report the same ACCESSORY_ERROR, so the completion result never changes what the
     * integrator sees.
     */
    public void internalAbortTransactionAsResultOfAccessoryDisconnect() {
        Log.d(TAG, "aborting because of disconnect");
        // set transaction status details and error it out.
        this.transaction.setStatus(TransactionStatus.ERROR);
        this.transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);

        workflowFragment = new OnlineCompletionStep(transaction, this, new TransactionResultAdapter() {
            @Override
            public void success() {
                returnFailure(new DefaultMposError(ErrorType.ACCESSORY_ERROR, "accessory disconnected"));
            }
            @Override
            public void failure(MposError mposError) {
                returnFailure(new DefaultMposError(ErrorType.ACCESSORY_ERROR, "accessory disconnected"));
            }
        });
        workflowFragment.execute();
    }

    /**
     * Modules are reset before the listener is notified, so the accessory is idle by the time the
     * integrator reacts.
     */
    protected void returnSuccess() {
        // clean up.
        this.transaction.getAccessory().resetModules();
        if(transactionListener != null) {
            transactionListener.onTransactionApproved(transaction);
        }
    }

    /**
     * Same reset-then-notify order as returnSuccess, with the failure callback instead.
     */
    protected void returnFailure(final MposError mposError) {
        // clean up.
        this.transaction.getAccessory().resetModules();
        if(transactionListener != null) {
            transactionListener.onTransactionFailure(this.transaction, mposError);
        }
    }

    /**
     * Unlike success and failure, fallback does not reset modules.
     */
    protected void returnFallback(final CardDetectionState cardDetectionState) {
        if(transactionListener != null) {
            this.transactionListener.onTransactionFallback(transaction, cardDetectionState);
        }
    }

    protected void returnAlternativeCardPresented(final PaymentDetails paymentDetails) {
        if(transactionListener != null) {
            this.transactionListener.onTransactionAlternativeCardPresented(paymentDetails);
        }
    }

    /**
     * Answers the call that started abort; nothing happens if abort was never called.
     */
    protected void returnAbortSuccess() {
        if(abortListener != null) {
            this.abortListener.success();
        }
    }

    protected void returnAbortFailure(final MposError mposError) {
        if(abortListener != null) {
            this.abortListener.failure(mposError);
        }
    }

    protected void returnStartOver() {
        if(transactionListener != null) {
            this.transactionListener.onTransactionStartOver(transaction);
        }
    }

    public PaymentWorkflowState getState() {
        return state;
    }

    /**
     * The transaction state is set first, so a bus event posted by the other overload carries the
     * new transaction state.
     */
    public void updateInternalWorkflowState(final PaymentWorkflowState state, final TransactionState transactionState) {
        this.transaction.setState(transactionState);
        updateInternalWorkflowState(state);
    }

    /**
     * Posts an event only when abortability flips. For example, PREPAYMENT to IN_PAYMENT posts
     * canBeAborted false, while IN_PAYMENT to POST_PAYMENT posts nothing because both states are
     * not abortable.
     */
    public void updateInternalWorkflowState(final PaymentWorkflowState state) {

        final boolean wasAbortable = canBeAborted();

        this.state = state;

        if (wasAbortable != canBeAborted()) {
            // Propagate transaction changed event as state has changed!
            BusProvider.getInstance().post(new TransactionStateChangedBusEvent(transaction, transaction.getState(), canBeAborted()));
        }
    }

    protected void step3_1_execute() {
        // Leaving PREPAYMENT here means abort() is refused from now on.
        updateInternalWorkflowState(PaymentWorkflowState.IN_PAYMENT);
        this.workflowFragment = this.fragmentFactory.createExecuteFragmentWithLookup(
                this.transaction,
                this,
                this.transactionProcessor,
                new TransactionResultAdapter() {

                    // Approved, pending and decline results all continue online, so the accessory
                    // completes the card side with the server's answer.
                    public void approved() {
                        step3_2_executeOnAccessory(true);
                    }

                    public void pending() {
                        step3_2_executeOnAccessory(true);
                    }

                    public void decline() {
                        step3_2_executeOnAccessory(true);
                    }

                    // Keeps the connection error on the transaction and continues offline.
                    public void unableToGoOnline(MposError mposError) {
                        if (transaction != null) {
                            transaction.setError(mposError);
                        }
                        step3_2_executeOnAccessory(false);
                    }

                    public void replaced(final DefaultTransaction oldTransaction, final DefaultTransaction newTransaction) {
                        /* not used */
                    }

                    public void failure(final MposError mposError) {
                        // Routes to the overload that marks the transaction ERROR before
                        // continuing offline.
                        step3_2_executeOnAccessory(mposError);
                    }

                });
        this.workflowFragment.execute();
    }

    /**
     * Sets ERROR and the error before continuing offline, so the accessory step runs with the
     * failure already recorded.
     */
    protected void step3_2_executeOnAccessory(final MposError mposError) {
        this.transaction.setStatus(TransactionStatus.ERROR);
        this.transaction.setError(mposError);
        step3_2_executeOnAccessory(false);
    }

    /**
     * unableToGoOnline is the inverse of isOnline. A failure of OnlineAuthorizationStep goes to
     * errorTransaction with ERROR_TERMINAL_ERROR.
     */
    protected void step3_2_executeOnAccessory(boolean isOnline) {
        transaction.setUnableToGoOnline(!isOnline);

        this.workflowFragment = new OnlineAuthorizationStep(transaction, this, isOnline, new TransactionResultAdapter() {

            public void success() {
            }

            public void failure(final MposError mposError) {
                errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, mposError);
            }

        });
        this.workflowFragment.execute();
    }

    /**
     * The server CVM override is applied before the CVM is read, so a server-forced value decides
     * whether signature capture runs. A rejected signature records a merchant-abort error and
     * aborts; this abort proceeds because the state is POST_PAYMENT, not ABORT. A fragment failure
     * voids with the default decline code.
     */
    protected void step4_signature() {
        this.updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);

        this.applyServerBasedCvmRequirement();

        if (!this.getCVMDetailed().requiresSignature()) {
            this.step5_identification();
            return;
        }

        this.workflowFragment = this.fragmentFactory.createSignatureFragment(
                transaction,
                this,
                abstractImageHelper,
                new VerificationListener() {
                    @Override
                    public void success(final boolean accepted) {
                        if (accepted) {
                            Log.d(TAG, "signature verified, we continue now");
                            step5_identification();
                        } else {
                            Log.d(TAG, "signature was NOT verified, aborting now");
                            transaction.setError(new DefaultMposError(ErrorType.TRANSACTION_ABORTED, "transaction aborted by merchant"));
                            abortTransaction(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
                        }
                    }
                }, new TransactionResultAdapter() {

                    @Override
                    public void failure(final MposError mposError) {
                        voidTransaction();
                    }

                });

        this.workflowFragment.execute();
    }

    /**
     * Goes straight to finalize when the helper reports that no customer identification is needed.
     * Approval finalizes the transaction. Rejection or a fragment failure voids it with
     * DECLINED_CARD_OR_TERMINAL_DECLINED, unless the status is already DECLINED.
     */
    private void step5_identification() {
        updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);
        if (!PaymentWorkflowHelper.requiresCustomerIdentification(transaction)) {
            this.step6_finalize();
            return;
        }

        this.workflowFragment = new RequestIdentificationFragment(transaction, this, new VerificationListener() {
            @Override
            public void success(final boolean approved) {
                if (approved) {
                    PaymentWorkflow.this.step6_finalize();
                } else {
                    PaymentWorkflow.this.voidTransaction(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
                }
            }
        }, new TransactionResultAdapter() {

            public void failure(final MposError mposError) {
                PaymentWorkflow.this.voidTransaction();
            }
        });
        this.workflowFragment.execute();
    }

    /**
     * Approval returns success and decline reports the stored error. A fragment failure goes
     * through the error mapper, so the integrator sees an ERROR transaction instead of a decline.
     */
    protected void step6_finalize() {
        this.updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);

        this.workflowFragment = this.fragmentFactory.createFinalizeFragmentWithLookup(
                this.transaction,
                this,
                this.transactionProcessor,
                new TransactionResultAdapter() {
                    @Override
                    public void approved() {
                        returnSuccess();
                    }

                    @Override
                    public void decline() {
                        returnFailure(PaymentWorkflow.this.transaction.getError());
                    }

                    @Override
                    public void failure(MposError mposError) {
                        errorTransaction(mposError);
                    }

                });
        this.workflowFragment.execute();
    }

    /**
     * Requires the payment details to be DefaultPaymentDetails. When the server uses the default
     * CVM for this scheme and source, the card-side value is kept and the method returns.
     * Otherwise the server's choice replaces it: PIN becomes PIN_ONLINE, while NONE and SIGNATURE
     * map directly. A DEFAULT reaching the switch only logs and leaves the value unchanged.
     */
    protected void applyServerBasedCvmRequirement() {
        ProcessingOptionsContainer processingOptionsContainer = this.configuration.getProcessingOptionsContainer();
        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) this.transaction.getPaymentDetails();

        if (processingOptionsContainer.usesDefaultCvm(paymentDetails.getScheme(), paymentDetails.getSource())) {
            Log.t(TAG, "Server requires DEFAULT CVM for scheme " + paymentDetails.getScheme() + " using source " + paymentDetails.getSource());
            return;
        }
        ProcessingOptions.CVM serverRequiredCvm = processingOptionsContainer.getOptions(paymentDetails.getScheme(), paymentDetails.getSource()).getCvm();
        Log.t(TAG, "Server forces " + serverRequiredCvm + " as CVM for scheme " +paymentDetails.getScheme() + " using source " + paymentDetails.getSource());
        switch (serverRequiredCvm) {
            case NONE:
                paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);
                break;
            case PIN:
                paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.PIN_ONLINE);
                break;
            case SIGNATURE:
                paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.SIGNATURE);
                break;
            case DEFAULT:
                Log.t(TAG, "cannot force CVM to " + serverRequiredCvm + ", using DEFAULT one for now");
                break;
        }
    }

    /**
     * With fallback ALLOWED, the payment details get fallback true and a reason mapped from the
     * EMV error, and the integrator is told to use magstripe. Any other status clears fallback,
     * sets reason UNKNOWN and reports CARD_NOT_SUPPORTED.
     */
    protected void handleEmvError(final AbstractCardProcessingModule.EmvErrorType emvErrorType, final AbstractCardProcessingModule.FallbackStatus fallbackStatus) {
        if (fallbackStatus == AbstractCardProcessingModule.FallbackStatus.ALLOWED) {
            ((DefaultPaymentDetails)this.transaction.getPaymentDetails()).setFallback(true);
            PaymentDetailsFallbackReason paymentDetailsFallbackReason = this.fallbackReasonForEmvError(emvErrorType);
            ((DefaultPaymentDetails)this.transaction.getPaymentDetails()).setFallbackReason(paymentDetailsFallbackReason);
            this.returnFallback(CardDetectionState.MAGSTRIPE_FALLBACK_ALLOWED);
        } else {
            ((DefaultPaymentDetails)this.transaction.getPaymentDetails()).setFallback(false);
            ((DefaultPaymentDetails)this.transaction.getPaymentDetails()).setFallbackReason(PaymentDetailsFallbackReason.UNKNOWN);
            this.returnFallback(CardDetectionState.CARD_NOT_SUPPORTED);
        }
    }

    /**
     * Each known reason maps to its abort code. Any other reason uses the no-arg abort, which sets
     * ABORTED_SHOPPER_ABORTED only if the status is not already ABORTED.
     */
    protected void handleCancelReason(final AbstractCardProcessingModule.CancelReason cancelReason) {
        switch (cancelReason) {
            case CARD_REMOVED:
                this.abortTransaction(TransactionStatusDetailsCodes.ABORTED_SHOPPER_REMOVED_CARD);
                break;
            case USER_CANCELED:
                this.abortTransaction(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
                break;
            case NFC_TIMED_OUT:
                this.abortTransaction(TransactionStatusDetailsCodes.ABORTED_PRESENT_CARD_TIMED_OUT);
                break;
            case PIN_TIMED_OUT:
                this.abortTransaction(TransactionStatusDetailsCodes.ABORTED_PIN_ENTRY_TIMED_OUT);
                break;
            default:
                this.abortTransaction();
                break;
        }
    }

    /**
     * Only CARD_NOT_SUPPORTED maps to CARD_NO_MATCHING_APPLICATION; every other type, listed or
     * not, maps to CARD_ERROR.
     */
    protected PaymentDetailsFallbackReason fallbackReasonForEmvError(final AbstractCardProcessingModule.EmvErrorType emvErrorType) {
        switch (emvErrorType) {
            case CARD_NOT_SUPPORTED:
                return PaymentDetailsFallbackReason.CARD_NO_MATCHING_APPLICATION;
            case CARD_NOT_RESPONDING:
            case CARD_ICC_ERROR:
            case INTERFACE_SWITCH_TO_ICC_REQUIRED:
            case INTERFACE_SWITCH_TO_ICC_MSR_REQUIRED:
            case UNKNOWN:
            default:
                return PaymentDetailsFallbackReason.CARD_ERROR;
        }
    }

    /**
     * Returns the amount formatted with the transaction's currency and this workflow's locale only
     * when the accessory does not require amount confirmation; otherwise it returns an empty
     * string.
     */
    protected String createAmountString() {
        if (!this.transaction.getAccessory().amountConfirmationRequired()) {
            return new CurrencyWrapper(this.transaction.getCurrency(), this.locale)
                    .formatAmountAndCurrency(this.transaction.getAmount());
        }
        return "";
    }

    /**
     * Reports AWAITING_COMPLETION before showing the completed-with-status prompt. Both prompt
     * outcomes call the listener's success with null data, so a display failure never blocks
     * completion.
     */
    protected void displayCompletedWithStatus(final GenericOperationSuccessListener<Accessory, Void> onCompletedListener) {
        this.transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);
        PaymentWorkflowHelper.showStatusCodePrompt(this.transaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {

            @Override
            public void onOperationSuccess(Accessory result, LocalizationPrompt data) {
                onCompletedListener.onOperationSuccess(result, null);
            }

            @Override
            public void onOperationFailure(Accessory result, MposError mposError) {
                onCompletedListener.onOperationSuccess(result, null);
            }

        }, LocalizationPrompt.COMPLETED_WITH_STATUS, this.transaction.getStatusDetails().getCode(),
                this.transaction.getType(), this.transaction.getWorkflow());

    }

    /**
     * Runs the online DCC fragment. When a selection succeeds, the card processing module
     * continues with the DCC choice; the accessory must therefore be a PaymentAccessory. An
     * aborted selection aborts the transaction with the shopper-abort code.
     */
    protected void handleIccWorkflowDccRequestAndContinue() {
        final AbstractPaymentAccessory accessory = transaction.getAccessory();

        Log.t(TAG, "start dcc workflow");
        workflowFragment = getFragmentFactory().createOnlineFragment(transaction, transactionProcessor, new DccSelectionListener() {
            @Override
            public void success() {
                ((PaymentAccessory)accessory).getCardProcessingModule().continueTransactionWithDccSelection(transaction, new CardProcessingContinueTransactionListener() {
                    @Override
                    public void success(PaymentAccessory accessory, Transaction continuedTransaction) {
                    }
                    @Override
                    public void failure(PaymentAccessory accessory, Transaction continuedTransaction, MposError continuationError) {
                    }
                });
            }

            @Override
            public void aborted() {
                abortTransaction(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
            }
        });

        workflowFragment.execute();
    }

    /**
     * Creates a new evaluator on each call, built for the current transaction.
     */
    protected AidEvaluator getAidEvaluator() {
        return aidEvaluatorFactory.createEvaluator(transaction);
    }

    /**
     * True when the server's processing options enable the PIN entry bypass feature.
     */
    protected boolean pinBypassAllowed() {
        return getConfiguration().getProcessingOptionsContainer().hasFeature(ProcessingOptions.Feature.PIN_ENTRY_BYPASS);
    }

    /**
     * Throws if the transaction has no payment details or scheme, since neither is checked.
     */
    protected boolean isSchemeDebitOrUnionPay() {
        PaymentDetailsScheme scheme = this.transaction.getPaymentDetails().getScheme();
        return scheme.isDebit() || scheme.isUnionPayFamily();
    }

    /**
     * Requires the payment details to be DefaultPaymentDetails, as applyServerBasedCvmRequirement
     * also does.
     */
    protected PaymentDetailsCustomerVerificationDetailed getCVMDetailed() {
        return ((DefaultPaymentDetails) this.transaction.getPaymentDetails()).getCustomerVerificationDetailed();
    }

    /**
     * A capture-card decline takes priority. With DECLINED_FORBIDDEN_CARD_CAPTURE_CARD, the result
     * is COMPLETED_WITH_STATUS whatever withStatus is. Otherwise, true gives
     * REMOVE_CARD_WITH_STATUS and false gives REMOVE_CARD. The status code must not be null,
     * because equals is called on it.
     */
    protected LocalizationPrompt getCardRemovalPrompt(boolean withStatus) {
        if (transaction.getStatusDetails().getCode().equals(TransactionStatusDetailsCodes.DECLINED_FORBIDDEN_CARD_CAPTURE_CARD)) {
            return LocalizationPrompt.COMPLETED_WITH_STATUS;
        }
        if (withStatus) {
            return LocalizationPrompt.REMOVE_CARD_WITH_STATUS;
        }
        return LocalizationPrompt.REMOVE_CARD;
    }
}
