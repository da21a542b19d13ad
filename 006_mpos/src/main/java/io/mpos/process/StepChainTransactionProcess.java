/*
 * Drives a transaction through a fixed chain of steps: connect to the accessory, check for
 * accessory updates, register the transaction when none was supplied, execute it, then disconnect.
 * Before each step runs it is attached, and it is detached first thing in its callback; the
 * callback's status then picks the next step. Failure and abort paths post to detailsTracker and
 * converge on disconnectFromAccessory and completeProcess. completeProcess posts the final
 * information, ends profiling, clears the card-process flag, notifies completion and tears down.
 * transactionState carries the type, transaction and accessory between steps. detailsTracker is
 * handed to the ProcessContext, so steps post through the same notifier.
 */
package io.mpos.process;

import io.mpos.processes.TransactionProcessStateNotifier;
import io.mpos.steps.accessoryupdate.AbortTransactionStep;
import io.mpos.steps.accessoryupdate.AccessoryStepResult;
import io.mpos.steps.accessoryupdate.ConnectToAccessoryStep;
import io.mpos.steps.accessoryupdate.ProcessState;
import io.mpos.steps.accessoryupdate.DisconnectFromAccessoryStep;
import io.mpos.messages.ProcessContext;
import io.mpos.accessories.Accessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.platform.EventDispatcher;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.processors.sydatra.services.response.dto.serialization.TransactionStatusDetailsCodesSerializer;
import io.mpos.shared.transactionprovider.ProcessTracker;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.steps.accessoryupdate.ExecuteTransactionStep;
import io.mpos.steps.accessoryupdate.RegisterTransactionStep;
import io.mpos.steps.accessoryupdate.StepCallback;
import io.mpos.steps.accessoryupdate.UpdateAccessoryStep;
import io.mpos.transactionprovider.TransactionProcessDetails;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactions.AbortReason;
import io.mpos.transactions.Currency;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.TransactionWorkflowType;

import java.math.BigDecimal;

public class StepChainTransactionProcess extends AbstractStepProcess {

    /**
     * Used both as the base class tag and as the notifier's name.
     */
    private static String tag = StepChainTransactionProcess.class.getSimpleName();

    /**
     * Holds the current details, the error flag and the listener. completeProcess reads its state
     * to choose the final message.
     */
    private final TransactionProcessStateNotifier detailsTracker;
    /**
     * Shared state of the chain, filled in as steps succeed and cleared in tearDownStep.
     */
    private final ProcessState transactionState;
    private final Profiler profiler;
    private final ProcessTracker processTracker;
    /**
     * Null when the process was built for an existing transaction; it is only used when
     * transactionState has no transaction.
     */
    private final RegisterTransactionStep registerStep;
    private final ConnectToAccessoryStep connectStep;
    private final UpdateAccessoryStep updateStep;
    private final ExecuteTransactionStep executeStep;
    private final DisconnectFromAccessoryStep disconnectStep;
    private final AbortTransactionStep abortStep;


    /**
     * Used for an existing transaction. Because the transaction is set here, registerOrExecute
     * always goes straight to execution and the null registerStep is never used. The transaction
     * must be a DefaultTransaction or the cast below throws.
     */
    StepChainTransactionProcess(ProcessTracker processTracker,
                        ConnectToAccessoryStep connectAccessoryStep,
                       UpdateAccessoryStep updateAccessoryStep,
                       ExecuteTransactionStep executeTransactionStep,
                       DisconnectFromAccessoryStep disconnectFromAccessoryStep,
                       AbortTransactionStep abortTransactionStep,
                       Transaction transaction,
                       ProcessContext operationContext,
                       EventDispatcher eventDispatcher,
                       TransactionProcessListener listener) {
        super(tag);

        detailsTracker = new TransactionProcessStateNotifier(tag, this, eventDispatcher, listener);
        transactionState = new ProcessState();
        this.processTracker = processTracker;
        profiler = Profiler.getInstance();

        this.connectStep = connectAccessoryStep;
        this.updateStep = updateAccessoryStep;
        this.registerStep = null;
        this.executeStep = executeTransactionStep;
        this.disconnectStep = disconnectFromAccessoryStep;
        this.abortStep = abortTransactionStep;

        transactionState.setTransactionType(transaction.getType());
        transactionState.setTransaction((DefaultTransaction) transaction);

        // Steps that share this context post their states through the same notifier that
        // completeProcess later inspects.
        operationContext.setProcessStateNotifier(this.detailsTracker);

        detailsTracker.postDetailsWithType(TransactionProcessDetailsStateDetails.INITIALIZED, transactionState.getTransactionType());
        // INITIALIZED is posted before the transaction is attached to the notifier.
        detailsTracker.setTransaction(transaction);
    }

    /**
     * Used when only a type is known. The transaction stays null until the register step succeeds.
     */
    StepChainTransactionProcess(ProcessTracker processTracker,
                        ConnectToAccessoryStep connectAccessoryStep,
                        UpdateAccessoryStep updateAccessoryStep,
                        RegisterTransactionStep registerTransactionStep,
                        ExecuteTransactionStep executeTransactionStep,
                        DisconnectFromAccessoryStep disconnectFromAccessoryStep,
                        AbortTransactionStep abortTransactionStep,
                        TransactionType transactionType,
                        ProcessContext operationContext,
                        EventDispatcher eventDispatcher,
                        TransactionProcessListener listener) {
        super(tag);

        detailsTracker = new TransactionProcessStateNotifier(tag, this, eventDispatcher, listener);
        transactionState = new ProcessState();
        this.processTracker = processTracker;
        profiler = Profiler.getInstance();

        this.connectStep = connectAccessoryStep;
        this.updateStep = updateAccessoryStep;
        this.registerStep = registerTransactionStep;
        this.executeStep = executeTransactionStep;
        this.disconnectStep = disconnectFromAccessoryStep;
        this.abortStep = abortTransactionStep;

        transactionState.setTransactionType(transactionType);

        operationContext.setProcessStateNotifier(this.detailsTracker);

        detailsTracker.postDetailsWithType(TransactionProcessDetailsStateDetails.INITIALIZED, transactionState.getTransactionType());
    }


    /**
     * Creates a new transaction process with the config given as parameter. Call {@link #start()} on the process to
     * trigger accessory connection and execution of the given step config.
     *
     * @param connectStep {@link ConnectToAccessoryStep} to use for connecting with an accessory
     * @param updateStep {@link UpdateAccessoryStep} to use for updating an accessory
     * @param registerTransactionStep {@link RegisterTransactionStep} to use for registering the transaction
     * @param executeTransactionStep {@link ExecuteTransactionStep} to use for execution of the transaction
     * @param disconnectStep {@link DisconnectFromAccessoryStep} to use for disconnecting the accessory
     * @param abortTransactionStep {@link AbortTransactionStep} to use for aborting the transaction
     * @param transactionType {@link TransactionType} to process
     * @param operationContext common context of the transaction process
     * @param eventDispatcher dispatcher to use for dispatching events during execution of the process
     * @param listener listener that will be notified about progress of the transaction process
     * @return {@link StepChainTransactionProcess} new instance
     */
    public static StepChainTransactionProcess newForType(ProcessTracker processTracker,
                                                 ConnectToAccessoryStep connectStep,
                                                 UpdateAccessoryStep updateStep,
                                                 RegisterTransactionStep registerTransactionStep,
                                                 ExecuteTransactionStep executeTransactionStep,
                                                 DisconnectFromAccessoryStep disconnectStep,
                                                 AbortTransactionStep abortTransactionStep,
                                                 TransactionType transactionType,
                                                 ProcessContext operationContext,
                                                 EventDispatcher eventDispatcher,
                                                 TransactionProcessListener listener) {
        // On this path registerTransactionStep must be usable, because registerOrExecute finds no
        // transaction and calls registerStep.execute.
        return new StepChainTransactionProcess(processTracker, connectStep,
                updateStep,
                registerTransactionStep,
                executeTransactionStep,
                disconnectStep,
                abortTransactionStep,
                transactionType,
                operationContext,
                eventDispatcher,
                listener);
    }

    /**
     * Creates a new transaction process with the config given as parameter. Call {@link #start()} on the process to
     * trigger accessory connection and execution of the given step config.
     * <p>
     *     Note, that the process will not execute {@link RegisterTransactionStep} in the step chain as the transaction has been specified.
     * </p>
     * @param connectStep {@link ConnectToAccessoryStep} to use for connecting with an accessory
     * @param updateStep {@link UpdateAccessoryStep} to use for updating an accessory
     * @param executeTransactionStep {@link ExecuteTransactionStep} to use for execution of the transaction
     * @param disconnectStep {@link DisconnectFromAccessoryStep} to use for disconnecting the accessory
     * @param abortTransactionStep {@link AbortTransactionStep} to use for aborting the transaction
     * @param transaction Transaction to process
     * @param operationContext common context of the transaction process
     * @param eventDispatcher dispatcher to use for dispatching events during execution of the process
     * @param listener listener that will be notified about progress of the transaction process
     * @return {@link StepChainTransactionProcess} new instance
     */
    public static StepChainTransactionProcess newForTransaction(ProcessTracker processTracker,
                                                     ConnectToAccessoryStep connectStep,
                                                     UpdateAccessoryStep updateStep,
                                                     ExecuteTransactionStep executeTransactionStep,
                                                     DisconnectFromAccessoryStep disconnectStep,
                                                     AbortTransactionStep abortTransactionStep,
                                                     Transaction transaction,
                                                     ProcessContext operationContext,
                                                     EventDispatcher eventDispatcher,
                                                     TransactionProcessListener listener) {
        // No register step is passed; the given transaction makes registerOrExecute skip
        // registration.
        return new StepChainTransactionProcess(processTracker, connectStep,
                updateStep,
                executeTransactionStep,
                disconnectStep,
                abortTransactionStep,
                transaction,
                operationContext,
                eventDispatcher,
                listener);
    }

    /**
     * Starts the transaction process.
     */

    @Override
    public void start() {
        this.logger.info("Starting process with transaction type " + transactionState.getTransactionType());
        super.start();

        // Profiling is always started in ONLINE mode for this process.
        profiler.resetFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER, TransactionMode.ONLINE);
        profiler.beginMeasurement(Profiler.Category.TRANSACTION_PROVIDER_TRANSACTION_PROCESS, "starting transaction using process " + getClass().getSimpleName());

        // Cleared only in completeProcess, so every path through the chain has to end there.
        processTracker.setCardProcessOngoing(true);

        connectToAccessory();
    }

    @Override
    public Transaction getTransaction() {
        return transactionState.getTransaction();
    }

    @Override
    public Accessory getAccessory() {
        return transactionState.getAccessory();
    }

    @Override
    public TransactionProcessDetails getDetails() {
        return detailsTracker.getDetails();
    }

    /**
     * Called last in completeProcess, so the shared state is cleared only after completion has
     * been reported.
     */
    @Override
    protected void tearDownStep() {
        transactionState.clear();
        super.tearDownStep();
    }

    /**
     * The continuation calls below do nothing in this process.
     */
    @Override
    public void continueWithCustomerSignatureOnReceipt() {

    }

    @Override
    public void continueWithCustomerSignature(byte[] signatureImageData, boolean missingSignature) {
    }

    @Override
    public void continueWithCustomerIdentityVerified(boolean isCustomerVerified) {
    }

    @Override
    public void continueWithSelectedApplication(ApplicationInformation applicationInformation) {
    }

    @Override
    public void continueCreditDebitSelectionWithCredit() {
    }

    @Override
    public void continueCreditDebitSelectionWithDebit() {
    }

    @Override
    public void continueDccSelectionWithOriginalAmount() {
    }

    @Override
    public void continueDccSelectionWithConvertedAmount() {
    }

    @Override
    public void setTransactionProcessListener(TransactionProcessListener listener) {
        this.detailsTracker.setListener(listener);
    }

    @Override
    public void removeTransactionProcessListener() {
        // Casting null selects the setListener overload that takes a TransactionProcessListener.
        this.detailsTracker.setListener((TransactionProcessListener) null);
    }

    private void connectToAccessory() {
        this.logger.debug("connectToAccessory");
        this.attachStep(connectStep);
        connectStep.execute(transactionState.getTransactionType(), new StepCallback<AccessoryStepResult>() {
            @Override
            public void onResult(AccessoryStepResult result) {
                // The step is detached before the next one is started, so each later step can
                // attach itself in turn.
                StepChainTransactionProcess.this.detachStep();

                switch (result.getStatus()) {
                    case ABORTED:
                        logger.debug("accessory connect aborted");
                        // With no accessory stored yet, finishAbort's disconnect finds
                        // getAccessory() null and completes directly.
                        finishAbort();
                        break;
                    case FAILED:
                        logger.debug(String.format("accessory connect failed '%s'", result.getError()));
                        // Connect failure completes without a disconnect, because no accessory was
                        // stored.
                        detailsTracker.postError(result.getError(), false, transactionState.getTransactionType());
                        completeProcess();
                        break;
                    case SUCCESS:
                        logger.debug("accessory connect success");
                        // From here on, every ending path goes through disconnectStep, since
                        // getAccessory() is no longer null.
                        transactionState.setAccessory(result.getAccessory());
                        checkAccessoryUpdates();
                        break;
                }
            }
        });
    }

    private void checkAccessoryUpdates() {
        this.logger.debug("checkForAccessoryUpdates");
        this.attachStep(updateStep);

        updateStep.startUpdate(transactionState.getTransactionType(), transactionState.getAccessory(), new StepCallback<AccessoryStepResult>() {
            @Override
            public void onResult(AccessoryStepResult result) {
                StepChainTransactionProcess.this.detachStep();
                switch (result.getStatus()) {
                    case ABORTED:
                        StepChainTransactionProcess.this.logger.debug("accessory update aborted.");
                        finishAbort();
                        break;
                    case FAILED:
                        StepChainTransactionProcess.this.logger.debug(String.format("accessory update failed '%s'", result.getError()));
                        // The accessory is connected, so the process disconnects it after posting
                        // the error, without registering or executing.
                        detailsTracker.postError(result.getError(), false, transactionState.getTransactionType());
                        disconnectFromAccessory();
                        break;
                    case SUCCESS:
                        StepChainTransactionProcess.this.logger.debug("accessory update succeeded.");
                        registerOrExecute();
                        break;
                }
            }
        });
    }

    private void registerOrExecute() {
        // A transaction supplied at construction skips registration; a type-only process registers
        // first.
        if (this.transactionState.getTransaction() == null) {
            registerTransaction();
        } else {
            executeTransaction();
        }
    }

    private void registerTransaction() {
        this.logger.info("registerTransaction");
        this.attachStep(registerStep);
        this.registerStep.execute(new StepCallback<RegisterTransactionStep.RegisterResult>() {
            @Override
            public void onResult(RegisterTransactionStep.RegisterResult result) {
                StepChainTransactionProcess.this.detachStep();
                switch (result.getStatus()) {
                    case ABORTED:
                        // An abort before any transaction exists just finishes. Once a transaction
                        // has been registered, it is first aborted through abortStep with
                        // MERCHANT_ABORTED.
                        if (result.getTransaction() == null) {
                            StepChainTransactionProcess.this.finishAbort();
                        } else {
                            StepChainTransactionProcess.this.abortWithReason(result.getTransaction(), AbortReason.MERCHANT_ABORTED);
                        }
                        break;
                    case FAILED:
                        StepChainTransactionProcess.this.onTransactionFailed(result.getTransaction(), result.getError());
                        break;
                    case SUCCESS:
                        // The new transaction is stored in both the shared state and the notifier
                        // before payment details are added and execution starts.
                        StepChainTransactionProcess.this.transactionState.setTransaction(result.getTransaction());
                        StepChainTransactionProcess.this.detailsTracker.setTransaction(result.getTransaction());
                        StepChainTransactionProcess.this.detailsTracker.notifyRegistered();
                        StepChainTransactionProcess.this.updateTransactionPayment();
                        StepChainTransactionProcess.this.executeTransaction();
                        break;
                }
            }
        });
    }

    private void executeTransaction() {
        this.logger.info("executeTransaction");
        this.attachStep(executeStep);
        this.executeStep.execute(transactionState.getTransaction(), transactionState.getAccessory(), new StepCallback<ExecuteTransactionStep.ExecuteResult>() {
            @Override
            public void onResult(ExecuteTransactionStep.ExecuteResult result) {
                StepChainTransactionProcess.this.detachStep();

                switch (result.getStatus()) {
                    case ABORTED:
                        // The aborted transaction is stored so that completeProcess and
                        // getTransaction see it; it must be a DefaultTransaction for the cast.
                        StepChainTransactionProcess.this.transactionState.setTransaction((DefaultTransaction) result.getTransaction());
                        StepChainTransactionProcess.this.detailsTracker.setTransaction(result.getTransaction());
                        StepChainTransactionProcess.this.finishAbort();
                        break;
                    case FAILED:
                        StepChainTransactionProcess.this.onTransactionFailed(result.getTransaction(), result.getError());
                        break;
                    case SUCCESS:
                        // Success posts nothing here; completeProcess later reads whatever state
                        // the notifier holds.
                        StepChainTransactionProcess.this.disconnectFromAccessory();
                        break;
                }
            }
        });
    }

    private void disconnectFromAccessory() {
        this.logger.info("disconnectFromAccessory");

        // For example, after a connect abort the accessory is null, so the process completes
        // without a disconnect step.
        if (getAccessory() == null) {
            completeProcess();
        } else {
            this.attachStep(disconnectStep);
            disconnectStep.disconnect(getAccessory(), new StepCallback<DisconnectFromAccessoryStep.DisconnectResult>() {
                @Override
                public void onResult(DisconnectFromAccessoryStep.DisconnectResult result) {
                    StepChainTransactionProcess.this.detachStep();

                    // the process completes whatever the disconnect result is
                    completeProcess();
                }
            });
        }
    }

    private void updateTransactionPayment() {
        this.logger.info("updateTransactionWithPaymentDetails");
        DefaultPaymentDetails paymentDetails = new DefaultPaymentDetails();
        // Every transaction registered by this chain gets new payment details whose workflow is
        // GIFT_CARD.
        paymentDetails.setWorkflowType(TransactionWorkflowType.GIFT_CARD);
        transactionState.getTransaction().setPaymentDetails(paymentDetails);
    }

    private void onTransactionFailed(Transaction transaction, MposError error) {

        this.logger.infoWithTransactionAndError("transactionFailed", transaction, error);

        if (transaction != null) {
            // The error is marked inconclusive only when the transaction's status is INCONCLUSIVE.
            // The returned transaction then replaces the stored one.
            detailsTracker.postError(error, transaction.getStatus() == TransactionStatus.INCONCLUSIVE, transactionState.getTransactionType());
            transactionState.setTransaction((DefaultTransaction) transaction);
        } else {
            detailsTracker.postError(error, false, transactionState.getTransactionType());
        }

        disconnectFromAccessory();
    }

    private void abortWithReason(Transaction registeredTransaction, AbortReason abortReason) {

        this.logger.info("abortProcess");

        this.attachStep(abortStep);
        // Both FAILED and SUCCESS of the abort end as ABORTED. Any other status throws
        // MposRuntimeException inside the callback.
        this.abortStep.abort(registeredTransaction, abortReason, new StepCallback<AbortTransactionStep.AbortTransactionResult>() {
            @Override
            public void onResult(AbortTransactionStep.AbortTransactionResult result) {
                StepChainTransactionProcess.this.detachStep();

                switch (result.getStatus()) {
                    case FAILED:
                    case SUCCESS:
                        StepChainTransactionProcess.this.finishAbort();
                        break;
                    default:
                        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Invalid state return by abort process step");
                }
            }
        });
    }

    private void finishAbort() {
        this.logger.info("abortProcess");
        // ABORTED is posted before the disconnect, which then leads to completeProcess.
        detailsTracker.postState(TransactionProcessDetailsState.ABORTED, TransactionProcessDetailsStateDetails.ABORTED);
        disconnectFromAccessory();
    }

    private void completeProcess() {
        Transaction transaction = transactionState.getTransaction();

        // When an error has been posted, no summary text is added and the error details stand.
        if (!detailsTracker.hasError()) {
            // For CHARGE and BALANCE_INQUIRY the gift card's current balance is shown unless the
            // charge was only partially approved. For example, a fully approved charge that leaves
            // a current balance of 40 shows 40 in the gift card's currency, while a partial
            // approval shows the transaction amount. CASHOUT shows the previous balance, and any
            // other type shows the transaction's own amount and currency.
            if (detailsTracker.getDetails().getState() == TransactionProcessDetailsState.APPROVED) {

                BigDecimal amount = transaction.getAmount();
                Currency currency = transaction.getCurrency();

                switch (transaction.getType()) {
                    case CHARGE:
                    case BALANCE_INQUIRY:
                        amount = transaction.getStatusDetails().getCode() == TransactionStatusDetailsCodes.APPROVED_PARTIALLY ? transaction.getAmount() : transaction.getGiftCardDetails().getCurrentBalance();
                        currency = transaction.getGiftCardDetails().getCurrency();
                        break;
                    case CASHOUT:
                        amount = transaction.getGiftCardDetails().getPreviousBalance();
                        currency = transaction.getGiftCardDetails().getCurrency();
                        break;
                    default:
                }

                String formattedAmount = new CurrencyWrapper(currency).formatAmountAndCurrency(amount);
                detailsTracker.updateLocalizedInformation(new String[]{formattedAmount});
            } else {
                // A decline shows the serialized status details code; any other non-approved state
                // posts a null message.
                String message = null;

                if (detailsTracker.getDetails().getState() == TransactionProcessDetailsState.DECLINED) {
                    message = TransactionStatusDetailsCodesSerializer
                            .getInstance().serialize(transaction.getStatusDetails().getCode());
                }

                detailsTracker.postMessage(transactionState.getTransactionType(), message);
            }
        }

        profiler.endMeasurement(Profiler.Category.TRANSACTION_PROVIDER_TRANSACTION_PROCESS, profiler.createTransactionMessage("completed", transaction));
        profiler.persistFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);

        // The card-process flag is cleared before listeners hear of completion.
        processTracker.setCardProcessOngoing(false);
        detailsTracker.notifyCompleted();

        // Teardown runs last, after the listener has been notified, which clears the shared
        // transaction state.
        tearDownStep();
    }
}
