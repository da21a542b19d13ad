/*
 * Runs one card payment as a chain of workflow fragments, and reports the result to the
 * integrator. Each step builds a TransactionWorkflow, stores it in workflowFragment and executes
 * it, and that fragment's callbacks pick the next step or the void, error or abort path. start
 * runs the subclass's internalStart on a background task. step3_1_execute leads to
 * step3_2_executeOnAccessory, and step4_signature leads through step5_identification to
 * step6_finalize. Outcomes go to transactionListener, and abort outcomes go to abortListener. The
 * private state allows an abort only in PREPAYMENT, and every change in that abortability is
 * posted on the event bus.
 */
package io.mpos.workflow.magstripe;

import bolts.Continuation;
import bolts.Task;

import io.mpos.accessory.workflow.AccessoryWorkflow;
import io.mpos.accessory.workflow.AccessoryWorkflowBase;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.internal.abort.ProcessingOption;
import io.mpos.internal.abort.ProcessingOptionsContainer;
import io.mpos.internal.callback.BidirectionalMap;
import io.mpos.internal.processing.TransactionOperations;
import io.mpos.internal.processing.callback.SimpleCallback;
import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.resolvecard.CardDetectionState;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.concurrent.ConcurrentHelper;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.events.providercomponent.TransactionStateChangedBusEvent;
import io.mpos.shared.helper.Log;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsFallbackReason;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.workflows.PaymentWorkflowState;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.actionresponse.TransactionActionResponse;
import io.mpos.transactions.actionsupport.TransactionActionSupport;
import io.mpos.transactions.workflow.AbortTransactionWorkflow;
import io.mpos.transactions.workflow.AwaitCompletionWorkflow;
import io.mpos.transactions.workflow.CancelWorkflow;
import io.mpos.transactions.workflow.ExecuteTransactionFragment;
import io.mpos.transactions.workflow.FinalizeTransactionFragment;
import io.mpos.transactions.workflow.OnDeviceAuthorizationWorkflow;
import io.mpos.transactions.workflow.RequestCustomerIdentificationWorkflow;
import io.mpos.transactions.workflow.RequestDccPaymentWorkflow;
import io.mpos.transactions.workflow.RequestSignaturePaymentWorkflow;
import io.mpos.transactions.workflow.TransactionErrorWorkflow;
import io.mpos.transactions.workflow.TransactionWorkflow;
import io.mpos.transactions.workflow.VoidTransactionWorkflow;
import io.mpos.workflow.callbacks.BooleanSuccessCallback;
import io.mpos.workflow.callbacks.SuccessCallback;
import io.mpos.workflow.callbacks.TransactionCallbacks;
import io.mpos.workflow.card.CardWorkflowConstants;

import java.util.Locale;
import java.util.concurrent.Callable;

public abstract class PaymentWorkflow extends AccessoryWorkflowBase implements AccessoryWorkflow {
    protected static final long TRANSACTION_APPROVED_PROMPT_AWAIT_TIMEOUT = 2000;

    private static final String TAG = "PaymentWorkflow";

    /**
     * Set only by start. Every return* method checks it for null, so results produced before start
     * are dropped.
     */
    protected EmptyTransactionListener transactionListener;

    /**
     * Set by abort. returnAbortSuccess and returnAbortFailure do nothing while it is null.
     */
    protected SimpleCallback abortListener;

    /**
     * Never null after construction. PaymentWorkflowHelper reads and updates it directly.
     */
    public DefaultTransaction transaction;

    /**
     * The fragment currently running. Each step replaces it, continueWithAction forwards action
     * responses to it, and abort resets it.
     */
    protected TransactionWorkflow workflowFragment;

    /**
     * Starts in PREPAYMENT, which is the only state in which canBeAborted returns true.
     */
    private PaymentWorkflowState state = PaymentWorkflowState.PREPAYMENT;
    private int stateDetails = PaymentWorkflowStateDetails.NONE;

    private final TransactionOperations transactionProcessor;
    private final Configuration configuration;
    private final Locale locale;

    public TransactionOperations getTransactionProcessor() {
        return transactionProcessor;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * Only the transaction is checked. A null processor, configuration or locale is stored as
     * given.
     */
    public PaymentWorkflow(TransactionOperations transactionProcessor, Configuration configuration, Locale locale, DefaultTransaction defaultTransaction) {
        super();
        if (defaultTransaction == null) {
            throw new IllegalArgumentException("The transaction must not be null");
        }
        this.transaction = defaultTransaction;
        this.transactionProcessor = transactionProcessor;
        this.configuration = configuration;
        this.locale = locale;
    }

    /**
     * @return true if the workflow is in prepayment state.
     */
    @Override
    public boolean canBeAborted() {
        // updateInternalWorkflowState compares this value before and after every state change to
        // decide whether to post a bus event.
        if (getState() == PaymentWorkflowState.PREPAYMENT) {
            return true;
        } else {
            return false;
        }
    }


    @Override
    public void start(EmptyTransactionListener emptyTransactionListener) {
        this.transactionListener = emptyTransactionListener;
        // start returns at once. internalStart runs on a bolts background thread, so subclasses
        // must not expect the caller's thread.
        Task.callInBackground(new Callable<Object>() {

            @Override
            public Object call() {
                internalStart();
                return null;
            }

        }).continueWith(new Continuation<Object, Object>() {

            @Override
            public Object then(Task<Object> task) {
                // An exception thrown by internalStart faults the task and is reported as a
                // transaction failure. If that report throws as well, the original error is
                // rethrown on the main thread rather than lost inside the task.
                if (task.isCancelled() || task.isFaulted()) {
                    try {
                        PaymentWorkflow.this.returnFailure(new DefaultMposError(task.getError()));
                    } catch (Exception e) {
                        ConcurrentHelper.throwUncaughtExceptionOnMainThread(task.getError());
                    }
                }
                return null;
            }

        });
    }

    @Override
    public void requestAction(TransactionAction action, TransactionActionSupport transactionActionSupport) {
        // Passes the request to the integrator, together with this workflow's transaction.
        transactionListener.onTransactionActionRequired(this.transaction, action, transactionActionSupport);
    }

    @Override
    public void continueWithAction(TransactionAction action, TransactionActionResponse actionResponse) {

        // The accessory's interaction and display modules get the response before the running
        // fragment does. The fragment may be null before any step has begun.
        internalDistributeToModules(action, actionResponse);

        if (workflowFragment != null) {
            workflowFragment.onActionResponse(action, actionResponse);
        }

    }

    private void internalDistributeToModules(TransactionAction action, TransactionActionResponse response) {
        PaymentAccessory accessory = transaction.getAccessory();

        accessory.getInteractionModule().continueWithAction(action, response);
        accessory.getDisplayModule().continueWithAction(action, response);
    }

    @Override
    public void abort(SimpleCallback listener) {
        this.abortListener = listener;

        // Any state other than PREPAYMENT refuses the abort. The refusal goes only to
        // abortListener, and the transaction is not touched.
        if (getState() != PaymentWorkflowState.PREPAYMENT) {
            returnAbortFailure(new DefaultMposError(ErrorType.TRANSACTION_NO_LONGER_ABORTABLE));
            return;
        }

        if (getState() == PaymentWorkflowState.ABORT) {
            returnAbortFailure(new DefaultMposError(ErrorType.TRANSACTION_NO_LONGER_ABORTABLE));
            return;
        }

        // Moving from PREPAYMENT to ABORT flips canBeAborted from true to false, so a
        // state-changed event is posted. It also makes any later abortTransaction call return at
        // once.
        updateInternalWorkflowState(PaymentWorkflowState.ABORT);

        if (this.workflowFragment != null) {
            this.workflowFragment.reset();
        }

        // The running fragment is reset first, then the accessory modules are told to abort, then
        // the cancel chain starts on the device.
        PaymentAccessory accessory = transaction.getAccessory();
        accessory.modulesShouldAbort();

        internalAbortTransactionTriggeredByIntegrator();
    }

    @Override
    public void abortAsResultOfAccessoryDisconnect() {

        // Unlike abort, this checks no state and does not call modulesShouldAbort, so it runs in
        // any phase of the payment.
        updateInternalWorkflowState(PaymentWorkflowState.ABORT);

        if (this.workflowFragment != null) {
            this.workflowFragment.reset();
        }

        internalAbortTransactionAsResultOfAccessoryDisconnect();
    }

    /**
     * Forces DECLINED with the given code, overwriting any code set earlier.
     */
    protected void voidTransaction(TransactionStatusDetailsCodes statusDetailsCode) {
        transaction.setStatus(TransactionStatus.DECLINED);
        transaction.getStatusDetails().setCode(statusDetailsCode);
        voidTransaction();
    }

    protected void voidTransaction() {
        // A transaction already DECLINED keeps its code. Any other transaction gets the generic
        // card-or-terminal decline code.
        if (transaction.getStatus() != TransactionStatus.DECLINED) {
            transaction.setStatus(TransactionStatus.DECLINED);
            transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
        }

        getFragmentFactory();

        // If the void fails, the server error is mapped to a details code and the error path runs.
        // If the void is declined, the integrator gets the transaction's stored error.
        workflowFragment = new VoidTransactionWorkflow(transaction, this, new TransactionCallbacks() {

            @Override
            public void failure(MposError error) {
                TransactionStatusDetailsCodes code = getStatusDetailsCodeForServerError(error, transaction);
                errorTransaction(code, error);
            }

            @Override
            public void decline() {
                returnFailure(transaction.getError());
            }
        });
        workflowFragment.execute();

    }

    /**
     * Sets status, code and error, then runs the shared error path.
     */
    protected void errorTransaction(TransactionStatusDetailsCodes statusDetailsCode, MposError error) {
        transaction.setStatus(TransactionStatus.ERROR);
        transaction.getStatusDetails().setCode(statusDetailsCode);
        transaction.setError(error);
        
        errorTransaction();
    }

    protected void errorTransaction() {
        // Keeps an existing ERROR code. Any other status is replaced by ERROR with
        // ERROR_TERMINAL_ERROR, for example an ABORTED transaction whose abort fragment failed.
        if (transaction.getStatus() != TransactionStatus.ERROR) {
            transaction.setStatus(TransactionStatus.ERROR);
            transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
        }

        // Whether the error fragment succeeds or fails, the integrator receives a failure. Only
        // the error object and the status may differ.
        workflowFragment = new TransactionErrorWorkflow(transaction, this, new TransactionCallbacks() {

            @Override
            public void success() {
                returnFailure(transaction.getError());
            }

            @Override
            public void failure(MposError error) {
                // A server failure while reporting the error leaves the outcome unknown, so the
                // status becomes INCONCLUSIVE. Any other failure keeps ERROR.
                if (BidirectionalMap.isServerFailure(error)) {
                    transaction.setStatus(TransactionStatus.INCONCLUSIVE);
                }
                transaction.setError(error);
                returnFailure(transaction.getError());
            }
        });
        workflowFragment.execute();
    }

    protected void abortTransaction(TransactionStatusDetailsCodes statusDetailsCode) {
        // Returns before touching status if an abort is already running, so that abort keeps its
        // own status and code.
        if (getState() == PaymentWorkflowState.ABORT) {
            return;
        }
        transaction.setStatus(TransactionStatus.ABORTED);
        transaction.getStatusDetails().setCode(statusDetailsCode);
        
        abortTransaction();
    }
    
    protected void abortTransaction() {
        if (getState() == PaymentWorkflowState.ABORT) {
            return;
        }

        // ABORT is set before any other work, so a second call made while this one runs returns at
        // once.
        updateInternalWorkflowState(PaymentWorkflowState.ABORT);

        // A status other than ABORTED is replaced by ABORTED with the shopper-aborted code.
        if (transaction.getStatus() != TransactionStatus.ABORTED) {
            transaction.setStatus(TransactionStatus.ABORTED);
            transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
        }

        getFragmentFactory();

        // On success the integrator receives the transaction's stored error. On failure the
        // transaction is moved to ERROR by errorTransaction.
        workflowFragment = new AbortTransactionWorkflow(transaction, this, new TransactionCallbacks() {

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

    public void internalAbortTransactionTriggeredByIntegrator() {
        internalAbortTransactionTriggeredByIntegrator_onDevice();
    }

    protected void internalAbortTransactionTriggeredByIntegrator_onDevice() {
        Log.d(TAG, "aborting on device");

        // The device cancel comes first. Both success and failure go on to the gateway abort, so a
        // failed device cancel does not stop the abort.
        workflowFragment = new CancelWorkflow(transaction, this, new TransactionCallbacks() {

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

    public void internalAbortTransactionTriggeredByIntegrator_atGateway() {
        Log.d(TAG, "aborting at gateway");

        // make sure, that we override any prior state to be aborted.
        transaction.setStatus(TransactionStatus.ABORTED);
        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);

        workflowFragment = new AbortTransactionWorkflow(transaction, this, new TransactionCallbacks() {

            @Override
            public void success() {
                // Two listeners are notified in this order: the transaction listener receives
                // TRANSACTION_ABORTED, then the abort listener receives success.
                returnFailure(new DefaultMposError(ErrorType.TRANSACTION_ABORTED));
                returnAbortSuccess();
            }

            @Override
            public void failure(MposError error) {
                // The transaction moves to the error path, and the abort request is reported as
                // failed with the gateway error.
                errorTransaction();

                returnAbortFailure(error);
            }
        });
        workflowFragment.execute();
    }

    public void internalAbortTransactionAsResultOfAccessoryDisconnect() {
        Log.d(TAG, "aborting because of disconnect");

        // make sure, that we override any prior state to be errored.
        transaction.setStatus(TransactionStatus.ERROR);
        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);

        // Either outcome of waiting for completion gives the same ACCESSORY_ERROR failure to the
        // integrator.
        workflowFragment = new AwaitCompletionWorkflow(transaction, this, new TransactionCallbacks() {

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

    /**
     * Implemented by subclasses. It runs on the background task from start, and any exception it
     * throws is reported through returnFailure.
     */
    protected abstract void internalStart();

    protected void returnSuccess() {
        if (this.transactionListener != null) {
            this.transactionListener.onTransactionApproved(this.transaction);
        }
    }

    protected void returnFailure(MposError error) {
        if (this.transactionListener != null) {
            this.transactionListener.onTransactionFailure(this.transaction, error);
        }
    }

    protected void returnFallback(CardDetectionState cardDetectionState) {
        if (this.transactionListener != null) {
            this.transactionListener.onTransactionFallback(this.transaction, cardDetectionState);
        }
    }

    protected void returnAlternativeCardPresented(PaymentDetails paymentDetails) {
        if (this.transactionListener != null) {
            this.transactionListener.onTransactionAlternativeCardPresented(paymentDetails);
        }
    }

    protected void returnAbortSuccess() {
        if (this.abortListener != null) {
            this.abortListener.success();
        }
    }

    protected void returnAbortFailure(MposError error) {
        if (this.abortListener != null) {
            this.abortListener.failure(error);
        }
    }

    protected void returnStartOver() {
        if (this.transactionListener != null) {
            this.transactionListener.onTransactionStartOver(this.transaction);
        }
    }

    public PaymentWorkflowState getState() {
        return state;
    }

    /**
     * The transaction state is set first, so the event posted by the next call carries the new
     * transaction state.
     */
    public void updateInternalWorkflowState(PaymentWorkflowState newState, TransactionState transactionState) {
        this.transaction.setState(transactionState);
        updateInternalWorkflowState(newState);
    }

    public void updateInternalWorkflowState(PaymentWorkflowState newState) {

        // An event is posted only when abortability flips. For example, PREPAYMENT to IN_PAYMENT
        // posts one (true to false), but IN_PAYMENT to POST_PAYMENT posts none.
        boolean previousCanBeAborted = canBeAborted();

        this.state = newState;

        if (previousCanBeAborted != canBeAborted()) {
            BusProvider.getInstance().post(
                new TransactionStateChangedBusEvent(this.transaction,
                    this.transaction.getState(), canBeAborted()));
        }
    }

    protected void step3_1_execute() {
        // Entering IN_PAYMENT ends the window in which abort is accepted.
        updateInternalWorkflowState(PaymentWorkflowState.IN_PAYMENT);

        // Approved, pending and declined results all continue on the accessory with goOnline true.
        // unableToGoOnline continues with false. A failure goes to the error path, and replaced is
        // ignored.
        workflowFragment = new ExecuteTransactionFragment(transaction, this, new TransactionCallbacks() {

            @Override
            public void failure(MposError error) {

                TransactionStatusDetailsCodes code = getStatusDetailsCodeForServerError(error, transaction);
                errorTransaction(code, error);
            }

            @Override
            public void unableToGoOnline(MposError error) {
                step3_2_executeOnAccessory(false);
            }

            @Override
            public void approved() {
                step3_2_executeOnAccessory(true);
            }

            @Override
            public void pending() {
                step3_2_executeOnAccessory(true);
            }

            @Override
            public void replaced(DefaultTransaction originalTransaction, DefaultTransaction newTransaction) {
                // ignore
            }

            @Override
            public void decline() {
                step3_2_executeOnAccessory(true);
            }
        });
        workflowFragment.execute();
    }

    protected void step3_2_executeOnAccessory(boolean goOnline) {
        // store whether we were online
        transaction.setUnableToGoOnline(!goOnline);

        workflowFragment = new OnDeviceAuthorizationWorkflow(transaction, this, goOnline,
            new TransactionCallbacks() {

                @Override
                public void failure(MposError error) {
                    errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
                }

                // Success triggers nothing here, so whatever follows on-device authorization is
                // not started by this callback.
                @Override
                public void success() {
                    // ignore
                }
            });
        workflowFragment.execute();
    }

    protected void step4_signature() {
        updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);

        // A CVM forced by the server is written into the payment details before the signature
        // check.
        applyServerBasedCvmRequirement();

        // A signature is required when the customer verification is SIGNATURE or
        // PIN_AND_SIGNATURE. The helper callback continues with step5 or aborts, and a failure of
        // the signature fragment voids the transaction.
        if (PaymentWorkflowHelper.isSignatureRequired(this.transaction)) {
            workflowFragment = new RequestSignaturePaymentWorkflow(transaction, this, new PaymentWorkflowHelper(this), new TransactionCallbacks() {

                @Override
                public void failure(MposError error) {
                    voidTransaction();
                }
            });
            workflowFragment.execute();
        } else {
            // continue with next step
            step5_identification();
        }
    }

    /**
     * Package-private and final, because PaymentWorkflowHelper calls it once a signature is
     * verified.
     */
    final void step5_identification() {
        updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);

        if (this.transaction.isCustomerIdentificationRequired()) {
            workflowFragment = new RequestCustomerIdentificationWorkflow(this.transaction, this, new BooleanSuccessCallback() {

                        @Override
                        public void success(boolean customerIdentified) {
                            // A customer who is not identified voids the transaction with the
                            // card-or-terminal decline code. A fragment failure voids it and keeps
                            // any existing decline code.
                            if (customerIdentified) {
                                step6_finalize();
                            } else {
                                voidTransaction(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
                            }
                        }
                    },
                new TransactionCallbacks() {
                    @Override
                    public void failure(MposError error) {
                        voidTransaction();
                    }
                });
            workflowFragment.execute();
        } else {
            // continue with next step
            step6_finalize();
        }
    }

    protected void step6_finalize() {
        updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);

        // Only approved reaches returnSuccess. Decline reports the stored error, and failure maps
        // the server error before going to the error path.
        workflowFragment = new FinalizeTransactionFragment(transaction, this, new TransactionCallbacks() {

            @Override
            public void failure(MposError error) {
                TransactionStatusDetailsCodes statusCodeForError = getStatusDetailsCodeForServerError(error, transaction);
                errorTransaction(statusCodeForError, error);
            }

            @Override
            public void approved() {
                returnSuccess();
            }

            @Override
            public void decline() {
                returnFailure(transaction.getError());
            }
        });
        workflowFragment.execute();
    }

    protected void applyServerBasedCvmRequirement() {
        ProcessingOptionsContainer container = this.configuration.getProcessingOptionsContainer();

        // The cast assumes the payment details are a DefaultPaymentDetails. Any other
        // implementation throws ClassCastException.
        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) this.transaction.getPaymentDetails();

        // When the server keeps the default CVM for this scheme and source, the details are left
        // as they are.
        if (container.isDefaultCvm(paymentDetails.getScheme(), paymentDetails.getSource())) {
            Log.t(TAG, "Server requires DEFAULT CVM for scheme " + paymentDetails.getScheme() + " using source " + paymentDetails.getSource());
            // no need to adjust
            return;
        }

        ProcessingOption option = container.getOption(paymentDetails.getScheme(), paymentDetails.getSource());
        ProcessingOption.CvmType cvm = option.getCvm();

        Log.t(TAG, "Server forces " + cvm + " as CVM for scheme " + paymentDetails.getScheme() + " using source " + paymentDetails.getSource());


        // SIGNATURE maps to SIGNATURE, PIN to PIN_ONLINE and NONE to NONE. DEFAULT reaches only
        // the log line, and the details stay unchanged.
        switch (cvm) {
            case SIGNATURE:
                paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.SIGNATURE);
                break;
            case PIN:
                paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.PIN_ONLINE);
                break;
            case NONE:
                paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);
                break;
            case DEFAULT:
                Log.t(TAG, "cannot force CVM to " + cvm + ", using DEFAULT one for now");
        }

    }

    protected void handleEmvError(AbstractCardProcessingModule.EmvErrorType errorType, AbstractCardProcessingModule.FallbackStatus fallbackStatus) {
        // If fallback is allowed, the details are marked with the mapped reason and fallback
        // needing an indicator is reported. Otherwise fallback is cleared, the reason becomes
        // UNKNOWN, and the card is reported as not supported.
        if (fallbackStatus == AbstractCardProcessingModule.FallbackStatus.ALLOWED) {
            ((DefaultPaymentDetails) transaction.getPaymentDetails()).setFallback(true);

            PaymentDetailsFallbackReason paymentDetailsFallbackReason = fallbackReasonForEmvError(errorType);
            ((DefaultPaymentDetails) transaction.getPaymentDetails()).setFallbackReason(paymentDetailsFallbackReason);

            returnFallback(CardDetectionState.MAGSTRIPE_FALLBACK_ALLOWED_REQUIRES_INDICATOR);
        } else {
            ((DefaultPaymentDetails) transaction.getPaymentDetails()).setFallback(false);
            ((DefaultPaymentDetails) transaction.getPaymentDetails()).setFallbackReason(PaymentDetailsFallbackReason.UNKNOWN);
            returnFallback(CardDetectionState.CARD_NOT_SUPPORTED);
        }
    }

    protected PaymentDetailsFallbackReason fallbackReasonForEmvError(AbstractCardProcessingModule.EmvErrorType errorType) {

        PaymentDetailsFallbackReason detailsFallbackReason;

        // Only CARD_NOT_SUPPORTED maps to CARD_NO_MATCHING_APPLICATION. Every other error type,
        // including ones added later, maps to CARD_ERROR.
        switch (errorType) {

            case CARD_NOT_SUPPORTED:
                detailsFallbackReason = PaymentDetailsFallbackReason.CARD_NO_MATCHING_APPLICATION;
                break;

            case CARD_ICC_ERROR:
            case CARD_NOT_RESPONDING:
            case INTERFACE_SWITCH_TO_ICC_MSR_REQUIRED:
            case INTERFACE_SWITCH_TO_ICC_REQUIRED:
            case UNKNOWN:
            default:
                detailsFallbackReason = PaymentDetailsFallbackReason.CARD_ERROR;
                break;
        }

        return detailsFallbackReason;
    }

    protected String createAmountString() {
        AbstractPaymentAccessory accessory = this.transaction.getAccessory();
        // When the accessory itself asks for amount confirmation, an empty string is returned and
        // no amount is shown. Otherwise the amount is formatted with this workflow's locale.
        if (accessory.amountConfirmationRequired()) {
            // do not show amount on screen
            return "";
        } else {
            return new CurrencyWrapper(this.transaction.getCurrency(), this.locale).formatAmountAndCurrency(this.transaction.getAmount());
        }
    }

    protected TransactionStatusDetailsCodes getStatusDetailsCodeForServerError(MposError error, Transaction transaction) {

        TransactionStatusDetailsCodes code;

        // Only server error types change the code; for example, SERVER_TIMEOUT gives
        // ERROR_SERVER_TIMEOUT. Every other type, such as ACCESSORY_ERROR, returns the code
        // already on the transaction, so errorTransaction then rewrites that same code.
        switch (error.getErrorType()) {

            case SERVER_UNAVAILABLE:
                code = TransactionStatusDetailsCodes.ERROR_SERVER_UNAVAILABLE;
                break;

            case SERVER_PINNING_WITH_REMOTE_FAILED:
                code = TransactionStatusDetailsCodes.ERROR_SERVER_PINNING_FAILED;
                break;

            case SERVER_ERROR:
            case SERVER_INVALID_RESPONSE:
                code = TransactionStatusDetailsCodes.ERROR_SERVER_INVALID_RESPONSE;
                break;

            case SERVER_TIMEOUT:
                code = TransactionStatusDetailsCodes.ERROR_SERVER_TIMEOUT;
                break;

            case SERVER_AUTHENTICATION_FAILED:
                code = TransactionStatusDetailsCodes.ERROR_SERVER_AUTHENTICATION_FAILED;
                break;

            case SERVER_OFFLINE_BATCH_MALFORMED:
                code = TransactionStatusDetailsCodes.ERROR_TRANSACTION_PENDING_MANUAL_REVIEW;
                break;

            case UNKNOWN:
            case PARAMETER_MISSING:
            case PARAMETER_INVALID:

            case ACCESSORY_NOT_FOUND:
            case ACCESSORY_NOT_CONNECTED:
            case ACCESSORY_ALREADY_CONNECTED:
            case ACCESSORY_ALREADY_DISCONNECTED:
            case ACCESSORY_BUSY:
            case ACCESSORY_NOT_WHITELISTED:
            case ACCESSORY_DEACTIVATED:
            case ACCESSORY_REQUIRES_UPDATE:
            case ACCESSORY_BATTERY_LOW:
            case ACCESSORY_TAMPERED:
            case ACCESSORY_ERROR:
            case ACCESSORY_COMPONENT_NOT_FOUND:
            case ACCESSORY_COMPONENT_PRINTER_BUSY:
            case ACCESSORY_COMPONENT_PRINTER_PAPER_LOW_OR_OUT:
            case ACCESSORY_COMPONENT_PRINTER_COVER_OPEN:
            case SERVER_UNKNOWN_USERNAME:
            case SDK_RESOURCES_NOT_FOUND:
            case SDK_RESOURCES_MODIFIED:
            case SDK_CONFIGURATION_MISSING:
            case SDK_FEATURE_NOT_ENABLED:
            case TRANSACTION_SESSION_NOT_FOUND:
            case TRANSACTION_REFERENCE_NOT_FOUND:
            case TRANSACTION_INVALID:
            case TRANSACTION_BUSY:
            case INTERNAL_INCONSISTENCY:
            case TRANSACTION_NO_LONGER_ABORTABLE:
            case TRANSACTION_DECLINED:
            case TRANSACTION_ABORTED:
            case TRANSACTION_ERROR:
            case TRANSACTION_ACTION_ERROR:
            default:
                code = transaction.getStatusDetails().getCode();
                break;
        }

        return code;
    }

    protected void startDccWorkflow(final SuccessCallback callback) {
        Log.t(TAG, "start dcc workflow");
        // Only success is forwarded to the caller's callback. The fragment gets the transaction
        // processor and the card constants, not this workflow.
        workflowFragment = new RequestDccPaymentWorkflow(transaction, transactionProcessor, new SuccessCallback() {
            @Override
            public void success() {
                callback.success();
            }
        }, new CardWorkflowConstants());
        workflowFragment.execute();
    }
}
