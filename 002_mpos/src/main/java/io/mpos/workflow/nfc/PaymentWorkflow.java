package io.mpos.workflow.nfc;

import io.mpos.workflow.magstripe.PaymentWorkflowHelper;
import io.mpos.shared.workflows.PaymentWorkflowState;
import bolts.Continuation;
import bolts.Task;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.cache.ErrorClassifier;
import io.mpos.internal.abort.ProcessingOption;
import io.mpos.internal.abort.ProcessingOptionsContainer;
import io.mpos.workflow.AccessoryWorkflow;
import io.mpos.payment.callbacks.BooleanCallback;
import io.mpos.payment.callbacks.EmptyWorkflowCallback;
import io.mpos.payment.callbacks.ResultCallback;
import io.mpos.resolvecard.CardDetectionState;
import io.mpos.payment.workflow.AbortCardWorkflow;
import io.mpos.payment.workflow.AbortTransactionWorkflow;
import io.mpos.payment.workflow.CompletionWorkflow;
import io.mpos.payment.workflow.ExecuteTransactionWorkflow;
import io.mpos.payment.workflow.FinalizeFragment;
import io.mpos.payment.workflow.IdentificationFragment;
import io.mpos.payment.workflow.OnlineAuthorizationWorkflow;
import io.mpos.payment.workflow.SignatureFragment;
import io.mpos.payment.workflow.TransactionErrorWorkflow;
import io.mpos.payment.workflow.WorkflowStep;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.concurrent.ConcurrentHelper;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.events.providercomponent.TransactionStateChangedBusEvent;
import io.mpos.shared.helper.Log;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsFallbackReason;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.actionresponse.TransactionActionResponse;
import io.mpos.transactions.actionsupport.TransactionActionSupport;

import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Drives a payment through PREPAYMENT, IN_PAYMENT and POST_PAYMENT, or into ABORT. Each stage puts
 * a new step in currentStep and starts it, and that step's callback picks the next stage. The
 * notify helpers skip the listener when it is null.
 */
public abstract class PaymentWorkflow extends AccessoryWorkflow implements io.mpos.core.workflow.PaymentWorkflow {
    protected DefaultTransaction transaction;
    protected ProcessingOptionsContainer processingOptionsContainer;
    /**
     * Receives forwarded action responses and abort requests. It is replaced every time a new
     * stage starts.
     */
    WorkflowStep currentStep;
    ResultCallback completionCallback;
    PaymentWorkflowListener listener;
    /**
     * Starts in PREPAYMENT. Change it only through setState, so that the state-change bus event is
     * posted.
     */
    private PaymentWorkflowState state = PaymentWorkflowState.PREPAYMENT;
    PaymentOutcome outcome = PaymentOutcome.UNKNOWN;

    public PaymentWorkflow(DefaultProvider provider, DefaultTransaction transaction) {
        super(provider);
        // Both arguments are required, and a null one fails with IllegalArgumentException.
        if (transaction == null) throw new IllegalArgumentException("The transaction must not be null");
        if (provider == null) {
            throw new IllegalArgumentException("The provider must not be null");
        }
        this.transaction = transaction;
        this.processingOptionsContainer = provider.getResourceHandler().getProcessingOptionsContainer();
    }

    @Override
    public boolean isComplete() {
        // Reports complete only while the phase is PREPAYMENT. setState compares this value before
        // and after a change to decide whether to post an event.
        return getState() == PaymentWorkflowState.PREPAYMENT;
    }

    @Override
    public void start(PaymentWorkflowListener listener) {
        // Set before the background task starts, because execute and every later notification go
        // through this listener.
        this.listener = listener;

        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                execute();
                return null;
            }
        }).continueWith(new Continuation<Object, Object>() {
            @Override
            public Object then(Task<Object> task) throws Exception {
                // A cancelled or throwing execute is reported to the listener as a failure. If
                // reporting it throws as well, the task's error is rethrown on the main thread
                // instead of being lost.
                if (task.isCancelled() || task.isFaulted()) {
                    try {
                        notifyFailure(new DefaultMposError(task.getError()));
                    } catch (Exception e) {
                        ConcurrentHelper.throwUncaughtExceptionOnMainThread(task.getError());
                    }
                }
                return null;
            }
        });
    }

    protected abstract void execute();

    @Override
    public void requestAction(TransactionAction action, TransactionActionSupport actionSupport) {
        // Unlike the notify helpers, this has no null check, so a listener must already have been
        // set by start(listener).
        listener.onTransactionActionRequired(transaction, action, actionSupport);
    }

    @Override
    public void continueWithAction(TransactionAction action, TransactionActionResponse response) {
        // The accessory's interaction and display modules get the response before the current step
        // does.
        continueAccessoryAction(action, response);

        if (currentStep != null) {
            currentStep.onActionResponse(action, response);
        }
    }

    private void continueAccessoryAction(TransactionAction action, TransactionActionResponse response) {
        PaymentAccessory accessory = transaction.getAccessory();
        accessory.getInteractionModule().continueWithAction(action, response);
        accessory.getDisplayModule().continueWithAction(action, response);
    }

    @Override
    public void setCompletionListener(ResultCallback completionRunnable) {
        this.completionCallback = completionRunnable;
        // Only a workflow still in PREPAYMENT can be aborted. Otherwise the completion callback
        // receives TRANSACTION_NO_LONGER_ABORTABLE and nothing is torn down.
        if (getState() != PaymentWorkflowState.PREPAYMENT) {
            completeWithFailure(new DefaultMposError(ErrorType.TRANSACTION_NO_LONGER_ABORTABLE));
            return;
        }

        if (getState() == PaymentWorkflowState.ABORT) {
            completeWithFailure(new DefaultMposError(ErrorType.TRANSACTION_NO_LONGER_ABORTABLE));
            return;
        }

        // The state becomes ABORT before the step is stopped. That way abortWithCode and
        // abortTransaction return early if a callback fires during the teardown.
        setState(PaymentWorkflowState.ABORT);
        if (currentStep != null) {
            currentStep.abort();
        }
        transaction.getAccessory().modulesShouldAbort();
        // Continues as abortOnDevice, then abortAtGateway, which finally calls the completion
        // callback stored above.
        abortLocally();
    }

    /**
     * Moves to ABORT, stops the running step and closes the transaction as a terminal error
     * through abortOnDisconnect.
     */
    @Override
    public void start() {
        setState(PaymentWorkflowState.ABORT);
        if (currentStep != null) {
            currentStep.abort();
        }
        abortOnDisconnect();
    }

    /**
     * The status is set first, so decline() keeps this code instead of writing its default one.
     */
    protected void declineWithCode(TransactionStatusDetailsCodes code) {
        transaction.setStatus(TransactionStatus.DECLINED);
        transaction.getStatusDetails().setCode(code);
        decline();
    }

    protected void decline() {
        // The default code is written only when no decline status was set beforehand.
        if (transaction.getStatus() != TransactionStatus.DECLINED) {
            transaction.setStatus(TransactionStatus.DECLINED);
            transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
        }
        // When the decline step is rejected, the listener gets the error stored on the
        // transaction. When the step errors, the transaction fails with a code mapped from that
        // error.
        currentStep = getWorkflowHelper().createVoidFragment(transaction, provider, this, new EmptyWorkflowCallback() {
            @Override
            public void onRejected() {
                notifyFailure(transaction.getError());
            }

            @Override
            public void onError(MposError error) {
                failWithCode(statusDetailsFor(error, transaction));
            }
        });

        currentStep.start();
    }

    protected void failWithCode(TransactionStatusDetailsCodes code) {
        transaction.setStatus(TransactionStatus.ERROR);
        transaction.getStatusDetails().setCode(code);
        fail();
    }

    protected void fail() {
        // Same rule as in decline(): an ERROR status set earlier keeps its code.
        if (transaction.getStatus() != TransactionStatus.ERROR) {
            transaction.setStatus(TransactionStatus.ERROR);
            transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
        }
        currentStep = new TransactionErrorWorkflow(transaction, provider, this, new EmptyWorkflowCallback() {
            @Override
            public void onFinished() {
                notifyFailure(transaction.getError());
            }

            @Override
            public void onError(MposError error) {
                // A recoverable server error leaves the outcome open. The status becomes
                // INCONCLUSIVE instead of ERROR, and the new error replaces the stored one.
                if (ErrorClassifier.isRecoverableServerError(error)) {
                    transaction.setStatus(TransactionStatus.INCONCLUSIVE);
                }
                transaction.setError(error);
                notifyFailure(transaction.getError());
            }
        });
        currentStep.start();
    }

    protected void abortWithCode(TransactionStatusDetailsCodes code) {
        // Does nothing once aborting, so a second abort cannot overwrite the status code of the
        // first.
        if (getState() == PaymentWorkflowState.ABORT) {
            return;
        }

        transaction.setStatus(TransactionStatus.ABORTED);
        transaction.getStatusDetails().setCode(code);
        abortTransaction();
    }

    protected void abortTransaction() {
        if (getState() == PaymentWorkflowState.ABORT) {
            return;
        }

        // ABORT is set before the abort step starts, so a re-entrant call returns at the guard
        // above.
        setState(PaymentWorkflowState.ABORT);
        if (transaction.getStatus() != TransactionStatus.ABORTED) {
            transaction.setStatus(TransactionStatus.ABORTED);
            transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
        }
        currentStep = getWorkflowHelper().createAbortTransactionFragment(transaction, provider, new EmptyWorkflowCallback() {
            @Override
            public void onFinished() {
                notifyFailure(transaction.getError());
            }

            @Override
            public void onError(MposError error) {
                // Because the status is ABORTED and not ERROR, fail() replaces it with ERROR and
                // ERROR_TERMINAL_ERROR.
                fail();
            }
        });
        currentStep.start();
    }

    public void abortLocally() {
        abortOnDevice();
    }

    protected void abortOnDevice() {
        Log.d("PaymentWorkflow", "aborting on device");

        // The gateway abort runs whether the card abort on the device finishes or errors.
        currentStep = new AbortCardWorkflow(transaction, provider, new EmptyWorkflowCallback() {
            @Override
            public void onFinished() {
                abortAtGateway();
            }

            @Override
            public void onError(MposError error) {
                abortAtGateway();
            }
        });
        currentStep.start();
    }

    public void abortAtGateway() {
        Log.d("PaymentWorkflow", "aborting at gateway");

        // Overwrites any earlier status with ABORTED and ABORTED_MERCHANT_ABORTED.
        transaction.setStatus(TransactionStatus.ABORTED);
        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
        currentStep = new AbortTransactionWorkflow(transaction, provider, new EmptyWorkflowCallback() {
            @Override
            public void onFinished() {
                // The listener sees the transaction fail as aborted, while the completion callback
                // reports that the abort itself succeeded.
                notifyFailure(new DefaultMposError(ErrorType.TRANSACTION_ABORTED));
                completeSuccessfully();
            }

            @Override
            public void onError(MposError error) {
                // The transaction is failed first. The completion callback then gets the gateway's
                // error.
                fail();
                completeWithFailure(error);
            }
        });
        currentStep.start();
    }

    public void abortOnDisconnect() {
        Log.d("PaymentWorkflow", "aborting because of disconnect");
        // The listener gets the same accessory-disconnected error whether or not the completion
        // step succeeds.
        transaction.setStatus(TransactionStatus.ERROR);
        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
        currentStep = new CompletionWorkflow(transaction, provider, new EmptyWorkflowCallback() {
            @Override
            public void onFinished() {
                notifyFailure(new DefaultMposError(ErrorType.ACCESSORY_ERROR, "accessory disconnected"));
            }

            @Override
            public void onError(MposError error) {
                notifyFailure(new DefaultMposError(ErrorType.ACCESSORY_ERROR, "accessory disconnected"));
            }
        });
        currentStep.start();
    }

    protected void approve() {
        if (listener != null) listener.onTransactionApproved(transaction);
    }

    protected void notifyFailure(MposError error) {
        if (listener != null) listener.onTransactionFailure(transaction, error);
    }

    protected void notifyCardError(CardDetectionState cardProcessingError) {
        if (listener != null) listener.onTransactionFallback(transaction, cardProcessingError);
    }

    protected void notifyPaymentDetails(PaymentDetails paymentDetails) {
        if (listener != null) listener.onTransactionAlternativeCardPresented(paymentDetails);
    }

    /**
     * No null check here, so completionCallback must already have been set through
     * setCompletionListener.
     */
    protected void completeSuccessfully() {
        completionCallback.success();
    }

    protected void completeWithFailure(MposError error) {
        if (completionCallback != null) {
            completionCallback.failure(error);
        }
    }

    protected void notifyStartOver() {
        if (listener != null) listener.onTransactionStartOver(transaction);
    }

    public PaymentWorkflowState getState() {
        return state;
    }

    public void setState(PaymentWorkflowState state) {
        boolean wasComplete = isComplete();
        this.state = state;

        if (wasComplete != isComplete()) {
            BusProvider.getInstance().post(new TransactionStateChangedBusEvent(transaction, transaction.getState(), isComplete()));
        }
    }

    protected void startPayment() {
        // Entering IN_PAYMENT moves isComplete from true to false, so a state-change event is
        // posted.
        setState(PaymentWorkflowState.IN_PAYMENT);
        currentStep = new ExecuteTransactionWorkflow(transaction, provider, this, new EmptyWorkflowCallback() {
            @Override
            public void onProceed() {
                goOnline(true);
            }

            @Override
            public void onConfirmed() {
                goOnline(true);
            }

            // A rejection goes online the same way as proceed and confirmed. Only onFailed marks
            // the transaction as unable to go online.
            @Override
            public void onRejected() {
                goOnline(true);
            }

            @Override
            public void onFailed(MposError error) {
                goOnline(false);
            }

            @Override
            public void onTransactionsUpdated(DefaultTransaction oldTransaction, DefaultTransaction newTransaction) {

            }

            @Override
            public void onError(MposError error) {
                failWithCode(statusDetailsFor(error, transaction));
            }
        });
        currentStep.start();
    }

    protected void goOnline(boolean wasSuccessful) {
        // The flag is stored before the online step is created, because that step also receives
        // wasSuccessful.
        transaction.setUnableToGoOnline(!wasSuccessful);

        currentStep = new OnlineAuthorizationWorkflow(transaction, wasSuccessful, provider, this, new EmptyWorkflowCallback() {
            @Override
            public void onFinished() {

            }

            @Override
            public void onError(MposError error) {
                // Any online-step error maps to ERROR_TERMINAL_ERROR, whatever its type.
                failWithCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
            }
        });
        currentStep.start();
    }

    protected void startPostPayment() {
        setState(PaymentWorkflowState.POST_PAYMENT);
        // The CVM override is written into the payment details before the verification
        // requirements are evaluated.
        selectCvmMethod();

        if (!PaymentWorkflowHelper.isSignatureRequired(transaction)) {
            runSecondaryChecks();
            return;
        }

        currentStep = new SignatureFragment(transaction, provider, this, new BooleanCallback() {
            @Override
            public void onVerificationResult(boolean result) {
                // A refused signature is treated as a merchant abort, not a decline. The error is
                // set first so the abort's final notifyFailure carries it.
                if (result) {
                    Log.d("PaymentWorkflow", "signature verified, we continue now");
                    runSecondaryChecks();
                } else {
                    Log.d("PaymentWorkflow", "signature was NOT verified, aborting now");
                    transaction.setError(new DefaultMposError(ErrorType.TRANSACTION_ABORTED, "transaction aborted by merchant"));
                    abortWithCode(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
                }
            }
        }, new EmptyWorkflowCallback() {
            @Override
            public void onError(MposError error) {
                decline();
            }
        });
        currentStep.start();
    }

    private void runSecondaryChecks() {
        // Reached only after a verified signature or when no signature is needed. The phase is
        // already POST_PAYMENT, so setting it again posts no event.
        setState(PaymentWorkflowState.POST_PAYMENT);

        if (!transaction.isCustomerIdentificationRequired()) {
            completePostPayment();
            return;
        }

        currentStep = new IdentificationFragment(transaction, provider, this, new BooleanCallback() {
            @Override
            public void onVerificationResult(boolean result) {
                if (result) {
                    completePostPayment();
                } else {
                    // A failed identification declines with DECLINED_CARD_OR_TERMINAL_DECLINED.
                    declineWithCode(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
                }
            }
        }, new EmptyWorkflowCallback() {
            @Override
            public void onError(MposError error) {
                decline();
            }
        });
        currentStep.start();
    }

    protected void completePostPayment() {
        setState(PaymentWorkflowState.POST_PAYMENT);

        currentStep = new FinalizeFragment(transaction, provider, this, new EmptyWorkflowCallback() {
            @Override
            public void onProceed() {
                approve();
            }

            @Override
            public void onRejected() {
                notifyFailure(transaction.getError());
            }

            @Override
            public void onError(MposError error) {
                failWithCode(statusDetailsFor(error, transaction));
            }
        });

        currentStep.start();
    }

    protected void selectCvmMethod() {
        // Both casts need the provider to be a DefaultProvider and the details to be
        // DefaultPaymentDetails. Anything else throws ClassCastException.
        ProcessingOptionsContainer container = ((DefaultProvider) transaction.getProvider()).getResourceHandler().getProcessingOptionsContainer();
        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();

        // When the server wants the default CVM, the payment details are left unchanged.
        if (container.isDefaultCvm(paymentDetails.getScheme(), paymentDetails.getSource())) {
            Log.t("PaymentWorkflow", "Server requires DEFAULT CVM for scheme " + paymentDetails.getScheme() + " using source " + paymentDetails.getSource());
            return;
        }

        ProcessingOption.CvmType cvm = container.getOption(paymentDetails.getScheme(), paymentDetails.getSource()).getCvm();

        Log.t("PaymentWorkflow", "Server forces " + cvm + " as CVM for scheme " + paymentDetails.getScheme() + " using source " + paymentDetails.getSource());

        // A null cvm throws NullPointerException at this switch.
        switch (cvm) {
            case NONE:
                paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);
                break;
            case PIN:
                // A forced PIN always means online PIN.
                paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.PIN_ONLINE);
                break;
            case SIGNATURE:
                paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.SIGNATURE);
                break;
            // DEFAULT coming from the options also leaves the payment details unchanged.
            case DEFAULT:
                Log.t("PaymentWorkflow", "cannot force CVM to " + cvm + ", using DEFAULT one for now");
                break;
        }
    }

    protected void handleFallback(AbstractCardProcessingModule.EmvErrorType errorType, AbstractCardProcessingModule.FallbackStatus fallbackStatus) {
        // Only ALLOWED turns fallback on. Any other status clears the flag, sets the reason to
        // UNKNOWN and reports the card as not supported.
        if (fallbackStatus == AbstractCardProcessingModule.FallbackStatus.ALLOWED) {
            PaymentDetailsFallbackReason fallbackReason;
            ((DefaultPaymentDetails) transaction.getPaymentDetails()).setFallback(true);

            fallbackReason = fallbackReasonFor(errorType);
            ((DefaultPaymentDetails) transaction.getPaymentDetails()).setFallbackReason(fallbackReason);

            // Tells the listener that fallback is allowed but needs the indicator.
            notifyCardError(CardDetectionState.MAGSTRIPE_FALLBACK_ALLOWED_REQUIRES_INDICATOR);
        } else {
            ((DefaultPaymentDetails) transaction.getPaymentDetails()).setFallback(false);
            ((DefaultPaymentDetails) transaction.getPaymentDetails()).setFallbackReason(PaymentDetailsFallbackReason.UNKNOWN);

            notifyCardError(CardDetectionState.CARD_NOT_SUPPORTED);
        }
    }

    protected PaymentDetailsFallbackReason fallbackReasonFor(AbstractCardProcessingModule.EmvErrorType errorType) {
        PaymentDetailsFallbackReason fallbackReason;
        // Every error type gives CARD_ERROR, except CARD_NOT_SUPPORTED, which gives
        // CARD_NO_MATCHING_APPLICATION. A null errorType throws NullPointerException.
        switch (errorType) {
            case UNKNOWN:
                fallbackReason = PaymentDetailsFallbackReason.CARD_ERROR;
                break;
            case CARD_NOT_SUPPORTED:
                fallbackReason = PaymentDetailsFallbackReason.CARD_NO_MATCHING_APPLICATION;
                break;
            case INTERFACE_SWITCH_TO_ICC_REQUIRED:
            case INTERFACE_SWITCH_TO_ICC_MSR_REQUIRED:
                fallbackReason = PaymentDetailsFallbackReason.CARD_ERROR;
                break;
            case CARD_NOT_RESPONDING:
                fallbackReason = PaymentDetailsFallbackReason.CARD_ERROR;
                break;
            case CARD_ICC_ERROR:
                fallbackReason = PaymentDetailsFallbackReason.CARD_ERROR;
                break;
            default:
                fallbackReason = PaymentDetailsFallbackReason.CARD_ERROR;
        }

        return fallbackReason;
    }


    protected String formatAmount() {
        // Returns an empty string when the accessory requires amount confirmation. Otherwise the
        // amount is formatted with its currency symbol in the provider's locale.
        if (!transaction.getAccessory().amountConfirmationRequired()) {
            Locale locale = provider.getLocale();
            return new CurrencyWrapper(transaction.getCurrency(), locale)
                    .formatAmountAndCurrency(transaction.getAmount());
        } else {
            return "";
        }
    }

    protected TransactionStatusDetailsCodes statusDetailsFor(MposError error, Transaction transaction) {
        // Server errors map to their own codes, and SERVER_ERROR shares
        // ERROR_SERVER_INVALID_RESPONSE. Every other type keeps the code already on the given
        // transaction.
        switch (error.getErrorType()) {
            case SERVER_AUTHENTICATION_FAILED:
                return TransactionStatusDetailsCodes.ERROR_SERVER_AUTHENTICATION_FAILED;
            case SERVER_PINNING_WITH_REMOTE_FAILED:
                return TransactionStatusDetailsCodes.ERROR_SERVER_PINNING_FAILED;
            case SERVER_INVALID_RESPONSE:
                return TransactionStatusDetailsCodes.ERROR_SERVER_INVALID_RESPONSE;
            case SERVER_TIMEOUT:
                return TransactionStatusDetailsCodes.ERROR_SERVER_TIMEOUT;
            case SERVER_UNAVAILABLE:
                return TransactionStatusDetailsCodes.ERROR_SERVER_UNAVAILABLE;
            case SERVER_ERROR:
                return TransactionStatusDetailsCodes.ERROR_SERVER_INVALID_RESPONSE;

            case UNKNOWN:
            case ACCESSORY_ALREADY_CONNECTED:
            case ACCESSORY_ALREADY_DISCONNECTED:
            case ACCESSORY_BUSY:
            case ACCESSORY_ERROR:
            case ACCESSORY_NOT_FOUND:
            case ACCESSORY_COMPONENT_NOT_FOUND:
            case ACCESSORY_NOT_WHITELISTED:
            case ACCESSORY_COMPONENT_PRINTER_BUSY:
            case ACCESSORY_COMPONENT_PRINTER_PAPER_LOW_OR_OUT:
            case ACCESSORY_COMPONENT_PRINTER_COVER_OPEN:
            case ACCESSORY_NOT_CONNECTED:
            case ACCESSORY_BATTERY_LOW:
            case ACCESSORY_DEACTIVATED:
            case ACCESSORY_REQUIRES_UPDATE:
            case ACCESSORY_TAMPERED:
            case PARAMETER_INVALID:
            case PARAMETER_MISSING:
            case SDK_CONFIGURATION_MISSING:
            case SDK_FEATURE_NOT_ENABLED:
            case SDK_RESOURCES_MODIFIED:
            case SDK_RESOURCES_NOT_FOUND:
            case INTERNAL_INCONSISTENCY:
            case SERVER_UNKNOWN_USERNAME:
            case TRANSACTION_ACTION_ERROR:
            case TRANSACTION_BUSY:
            case TRANSACTION_DECLINED:
            case TRANSACTION_ERROR:
            case TRANSACTION_INVALID:
            case TRANSACTION_NO_LONGER_ABORTABLE:
            case TRANSACTION_REFERENCE_NOT_FOUND:
            case TRANSACTION_ABORTED:
            case TRANSACTION_SESSION_NOT_FOUND:
            default:
                return transaction.getStatusDetails().getCode();
        }


    }
}
