/*
 * Runs a gift-card payment on a card reader accessory. It shows a swipe prompt and waits for a
 * magstripe swipe, or switches to manual card-number entry when the shopper opts out. From the
 * card it builds payment details, asks for a security code for some transaction types, runs an
 * execute fragment and shows the outcome. Each step starts the next from inside an asynchronous
 * listener, so the order is fixed: card prompt, card detection, payment details, optional security
 * code, execution, result prompt, then returnSuccess or returnFailure. Steps share state through
 * the inherited transaction, whose payment details must be set before the security code is written
 * onto them.
 */
package io.mpos.workflow.giftcard;

import bolts.Continuation;
import bolts.Task;

import io.mpos.core.TransactionService;
import io.mpos.payment.workflow.request.WorkflowFragmentFactory;
import io.mpos.transactions.callbacks.TransactionResultAdapter;
import io.mpos.workflow.magstripe.PaymentWorkflow;
import io.mpos.workflow.magstripe.PaymentWorkflowHelper;
import io.mpos.logging.TaggedLogger;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.components.interaction.AbortReason;
import io.mpos.accessories.components.interaction.AskForCardDataListener;
import io.mpos.accessories.components.interaction.AskForNumberListener;
import io.mpos.accessories.components.interaction.CardData;
import io.mpos.accessories.components.interaction.CardDataPrompt;
import io.mpos.accessories.components.interaction.DefaultCardData;
import io.mpos.accessories.components.interaction.InteractionComponent;
import io.mpos.accessories.components.interaction.InteractionPrompt;
import io.mpos.accessories.components.interaction.parameters.AskForCardDataParameters;
import io.mpos.accessories.components.interaction.parameters.AskForNumberInteractionParameters;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.accessories.ProcessingOnDeviceMeasurement;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.CardProcessingDetectCardListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsMagstripeWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsManualInputWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsSchemesContainer;
import io.mpos.shared.provider.CardHelper;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.workflows.PaymentWorkflowState;
import io.mpos.transactions.Currency;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.TransactionWorkflowType;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.Locale;

public class GiftCardWorkflow extends PaymentWorkflow {

    /**
     * Lower bound for the security-code entry; zero lets the shopper bypass with no digits, which
     * storeSecurityCode turns into null.
     */
    private final byte minimumDigits = 0;
    /**
     * Upper bound of eight digits for the same security-code prompt in askForSecurityCode.
     */
    private final byte maximumDigits = 8;
    private final String logTag = GiftCardWorkflow.class.getSimpleName();
    private final TaggedLogger log;
    /**
     * Kept separately so result and prompt amounts can be formatted through CurrencyWrapper with
     * the merchant's locale.
     */
    private final Locale locale;

    /**
     * Hands every argument to PaymentWorkflow, keeps the locale for amount formatting and builds a
     * logger tagged with the simple class name.
     */
    public GiftCardWorkflow(TransactionService transactionService, Configuration configuration, Locale locale, DefaultTransaction transaction, WorkflowFragmentFactory fragmentFactory) {
        super(transactionService, configuration, locale, transaction, fragmentFactory);
        this.locale = locale;
        this.log = new TaggedLogger(logTag);
    }

    @Override
    protected void internalStart() {
        PaymentWorkflowHelper.postTextUpdate(transaction.getAccessory(), LocalizationPrompt.PROCESSING_TRANSACTION, null, transaction.getType());
        log.trace("Starting workflow with transaction type " + transaction.getType());
        transaction.getAccessory().getDisplayModule().cancelDisplayIdleScreenAfterTimeout();
        displayCardPrompt(true);
    }

    @Override
    protected void returnSuccess() {
        log.trace("returnSuccess");
        transaction.propagateStateChange(TransactionState.ENDED);
        super.returnSuccess();
    }

    @Override
    protected void returnFailure(MposError error) {
        log.trace("returnFailure");
        transaction.propagateStateChange(TransactionState.ENDED);
        super.returnFailure(error);
    }

    /**
     * firstTime picks the prompt: true shows SWIPE_CARD, false shows CARD_NOT_SUPPORTED_MAGSTRIPE,
     * used when a swiped card was not a gift card and the shopper must try again.
     */
    private void displayCardPrompt(final boolean firstTime) {
        log.trace(String.format("displayCardPrompt, firstTime: '%s'", firstTime));
        final AbstractPaymentAccessory accessory = transaction.getAccessory();
        final LocalizationPrompt prompt = firstTime ? LocalizationPrompt.SWIPE_CARD : LocalizationPrompt.CARD_NOT_SUPPORTED_MAGSTRIPE;
        final String[] amountArgs = buildAmountArguments();
        // The prompt and the AWAITING_CARD state change run only in the continuation, after a 100
        // ms Bolts delay has finished.
        Task<Void> boltsTask = Task.delay(100L);
        boltsTask.continueWith(new Continuation<Void, Object>() {
            @Override
            public Object then(Task<Void> voidTask) {
                transaction.propagateStateChange(TransactionState.AWAITING_CARD);
                // Once the prompt is shown, card detection begins; if it cannot be shown, the
                // error is stored on the transaction and the workflow ends through
                // errorTransaction.
                PaymentWorkflowHelper.showPromptWithTypeAndWorkflow((PaymentAccessory) accessory,
                        new GenericOperationSuccessFailureListener() {
                            public void onPromptDisplayed(Accessory accessory, LocalizationPrompt prompt) {
                                waitForCardOnInterfaces();
                            }

                            public void onPromptFailed(Accessory accessory, MposError error) {
                                transaction.setError(error);
                                errorTransaction();
                            }

                            // The generic listener callbacks cast their source and result and
                            // forward to the prompt-specific handlers above.
                            @Override
                            public void onOperationFailure(Object source, MposError error) {
                                onPromptFailed((Accessory) source, error);
                            }

                            @Override
                            public void onOperationSuccess(Object source, Object result) {
                                onPromptDisplayed((Accessory) source, (LocalizationPrompt) result);
                            }
                        },
                        prompt,
                        transaction.getType(),
                        transaction.getWorkflow(),
                        amountArgs
                );
                return null;
            }
        });
    }

    /**
     * Always returns a one-element array: the element stays null unless both currency and amount
     * are set, in which case it holds the amount formatted with its currency for the given locale.
     */
    private String[] buildAmountArguments() {
        String[] amountArgs = {null};
        Currency currency = transaction.getCurrency();
        BigDecimal amount = transaction.getAmount();
        if (currency != null && amount != null) {
            CurrencyWrapper currencyWrapper = new CurrencyWrapper(currency, locale);
            final String formattedAmount = currencyWrapper.formatAmountAndCurrency(amount);
            amountArgs = new String[]{formattedAmount};
        }
        return amountArgs;
    }

    /**
     * Listens only on the magstripe interface. The OPT_OUT_AVAILABLE trait lets the shopper opt
     * out, which arrives as a cancel with USER_OPTED_OUT and leads to manual entry instead of an
     * abort.
     */
    private void waitForCardOnInterfaces() {
        log.trace("waitForCardOnInterfaces");
        // This device measurement is ended in every outcome: in applyMagstripePaymentDetails on
        // success, and in the failure and cancel callbacks here.
        ProcessingOnDeviceMeasurement.reportBegin(getProfiler());
        transaction
                .getAccessory()
                .getCardProcessingModule()
                .detectCardOnInterface(
                        EnumSet.of(AbstractCardProcessingModule.ActiveInterface.MAGSTRIPE),
                        EnumSet.of(AbstractCardProcessingModule.CardProcessingTrait.OPT_OUT_AVAILABLE),
                        new CardProcessingDetectCardListener() {
                            @Override
                            public void success(PaymentAccessory paymentAccessory, AbstractCardProcessingModule.CardType cardType, MagstripeInformation magstripeInformation) {
                                applyMagstripePaymentDetails(magstripeInformation);
                            }

                            @Override
                            public void failure(PaymentAccessory paymentAccessory, MposError mposError) {
                                ProcessingOnDeviceMeasurement.reportEndWithError(getProfiler(), "failed", transaction);
                                transaction.setError(mposError);
                                errorTransaction();
                            }

                            @Override
                            public void cancel(PaymentAccessory paymentAccessory, AbstractCardProcessingModule.CancelReason cancelReason) {
                                ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "cancel");
                                // Any cancel reason other than opt-out is turned into an abort
                                // with a matching status code by abortOnCancelReason.
                                if (cancelReason == AbstractCardProcessingModule.CancelReason.USER_OPTED_OUT) {
                                    startManualKeyEntry();
                                } else {
                                    abortOnCancelReason(cancelReason);
                                }
                            }
                        }
                );
    }

    /**
     * Fallback after opt-out: asks the shopper to key in only the card number, with the idle
     * screen shown afterwards, and passes the captured data to applyManualPaymentDetails.
     */
    private void startManualKeyEntry() {
        log.trace("startManualKeyEntry");
        transaction.propagateStateChange(TransactionState.AWAITING_CARD_DATA_INPUT);
        AskForCardDataParameters parameters = new AskForCardDataParameters.Builder(
                new CardDataPrompt[] { CardDataPrompt.CARD_NUMBER })
                .showIdleScreen().build();
        ProcessingOnDeviceMeasurement.reportBegin(getProfiler());
        final InteractionComponent interactionComponent = (InteractionComponent) transaction
                .getAccessory().getAccessoryComponent(AccessoryComponentType.INTERACTION);
        interactionComponent.askForCardDataWithParameters(parameters, new AskForCardDataListener() {
            @Override
            public void success(CardData cardData) {
                ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "approved");
                applyManualPaymentDetails(cardData);
            }

            @Override
            public void aborted(AbortReason reason) {
                ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "cancel");
                // A timeout maps to ABORTED_PRESENT_CARD_TIMED_OUT and a shopper abort to
                // ABORTED_SHOPPER_ABORTED, the same mapping askForSecurityCode uses.
                switch (reason) {
                    case TIMED_OUT:
                        abortTransaction(TransactionStatusDetailsCodes.ABORTED_PRESENT_CARD_TIMED_OUT);
                        break;
                    case USER_ABORTED:
                        abortTransaction(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
                        break;
                }
            }

            @Override
            public void failure(MposError error) {
                ProcessingOnDeviceMeasurement.reportEndWithError(getProfiler(), "failed", transaction);
                // A device failure during entry is reported as ERROR_TERMINAL_ERROR together with
                // the device's own error.
                errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
            }
        });
    }

    /**
     * Manual entry has no card data to derive a scheme from, so the scheme is fixed to VALUE_LINK,
     * with manual source and no cardholder verification.
     */
    private void applyManualPaymentDetails(CardData cardData) {
        log.trace("applyPaymentDetails - manual");
        DefaultPaymentDetails paymentDetails = new DefaultPaymentDetails();
        paymentDetails.setWorkflowType(TransactionWorkflowType.GIFT_CARD);
        paymentDetails.setScheme(PaymentDetailsScheme.VALUE_LINK);
        paymentDetails.setSource(PaymentDetailsSource.MANUAL);
        paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);
        PaymentDetailsManualInputWrapper wrapper = new PaymentDetailsManualInputWrapper(paymentDetails);
        // The card data copies the sred, ksn and masked PAN from the entry result, and the wrapper
        // checks it before the details are attached to the transaction; invalid data voids the
        // transaction as DECLINED_CARD_INVALID_PAN.
        wrapper.setCardData(new DefaultCardData(cardData.getSred(), cardData.getKsn(), cardData.getMaskedPan()));
        if (wrapper.isCardDataValid()) {
            transaction.setPaymentDetails(paymentDetails);
            proceedWithPaymentDetails();
        } else {
            voidTransaction(TransactionStatusDetailsCodes.DECLINED_CARD_INVALID_PAN);
        }
    }

    /**
     * Builds magstripe payment details and derives the scheme from the masked account number, so a
     * swiped card's scheme comes from its number and not from a fixed value.
     */
    private void applyMagstripePaymentDetails(MagstripeInformation magstripeInformation) {
        log.trace("applyPaymentDetails - magstripe");
        DefaultPaymentDetails paymentDetails = new DefaultPaymentDetails();
        paymentDetails.setWorkflowType(TransactionWorkflowType.GIFT_CARD);
        paymentDetails.setSource(PaymentDetailsSource.MAGNETIC_STRIPE);
        paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);
        PaymentDetailsMagstripeWrapper paymentDetailsMagstripeWrapper = new PaymentDetailsMagstripeWrapper(paymentDetails);
        paymentDetailsMagstripeWrapper.setMagstripeInformation(magstripeInformation);
        paymentDetails.setScheme(CardHelper.schemeForAccountNumber(magstripeInformation.getMaskedAccountNumber(), true));
        paymentDetailsMagstripeWrapper.setSchemeName(PaymentDetailsSchemesContainer.schemeNameForScheme(paymentDetails.getScheme()));
        // Only a VALUE_LINK card proceeds; any other scheme ends the measurement as "card not
        // supported" and shows the swipe prompt again in its retry form, so the workflow loops
        // until a gift card is swiped or the shopper cancels.
        if (paymentDetails.getScheme() == PaymentDetailsScheme.VALUE_LINK) {
            ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "approved");
            transaction.setPaymentDetails(paymentDetails);
            proceedWithPaymentDetails();
        } else {
            ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "card not supported");
            displayCardPrompt(false);
        }
    }

    /**
     * Either asks for the security code or goes straight to execution; for example BALANCE_INQUIRY
     * and ACTIVATION skip the code prompt.
     */
    private void proceedWithPaymentDetails() {
        if (requiresSecurityCode()) {
            askForSecurityCode();
        } else {
            startTransaction();
        }
    }

    // Only charges and cash-outs prompt for the (bypassable) security code
    private boolean requiresSecurityCode() {
        switch (transaction.getType()) {
            case CHARGE:
            case CASHOUT:
                return true;
            default:
                return false;
        }
    }

    /**
     * Asks for a number of zero to eight digits under an ENTER_EAN prompt, with a hint that the
     * green key bypasses entry.
     */
    private void askForSecurityCode() {
        final InteractionComponent interactionComponent = ((InteractionComponent) transaction
                .getAccessory().getAccessoryComponent(AccessoryComponentType.INTERACTION));
        AskForNumberInteractionParameters params = new AskForNumberInteractionParameters.Builder(
                InteractionPrompt.ENTER_EAN, InteractionPrompt.PRESS_GREEN_TO_BYPASS)
                .maximumNumberOfDigits(maximumDigits).minimumNumberOfDigits(minimumDigits).build();
        ProcessingOnDeviceMeasurement.reportBegin(getProfiler());
        interactionComponent.askForNumber(params, new AskForNumberListener() {
            @Override
            public void success(String number) {
                ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "approved");
                applySecurityCode(number);
            }

            @Override
            public void aborted(AbortReason abortReason) {
                ProcessingOnDeviceMeasurement.reportEnd(getProfiler(), "cancel");
                // Timeout and shopper abort are mapped to the same status codes as in manual key
                // entry.
                switch (abortReason) {
                    case TIMED_OUT:
                        abortTransaction(TransactionStatusDetailsCodes.ABORTED_PRESENT_CARD_TIMED_OUT);
                        break;
                    case USER_ABORTED:
                        abortTransaction(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
                        break;
                }
            }

            @Override
            public void failure(MposError mposError) {
                ProcessingOnDeviceMeasurement.reportEndWithError(getProfiler(), "failed", transaction);
                errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, mposError);
            }
        });
    }

    /**
     * The code is stored before execution starts, so it is already on the payment details when the
     * execute fragment receives the transaction.
     */
    private void applySecurityCode(String securityCode) {
        storeSecurityCode(securityCode);
        startTransaction();
    }

    /**
     * Precondition: the transaction already holds the DefaultPaymentDetails set by
     * applyManualPaymentDetails or applyMagstripePaymentDetails, otherwise the cast fails. A
     * bypass returns an empty string, which is stored as null.
     */
    private void storeSecurityCode(String securityCode) {
        if (securityCode == null || securityCode.isEmpty()) {
            securityCode = null;
        }
        DefaultPaymentDetails defaultPaymentDetails = (DefaultPaymentDetails)transaction.getPaymentDetails();
        PaymentDetailsManualInputWrapper paymentDetailsManualInputWrapper
                = new PaymentDetailsManualInputWrapper(defaultPaymentDetails);
        PaymentDetailsMagstripeWrapper paymentDetailsMagstripeWrapper = new PaymentDetailsMagstripeWrapper(defaultPaymentDetails);
        // The wrapper is chosen by the details' source: manual-entry details take the code through
        // the manual-input wrapper, swiped details through the magstripe wrapper.
        if (defaultPaymentDetails.sourceHasManualData()) {
            paymentDetailsManualInputWrapper.setSecurityCode(securityCode);
        } else {
            paymentDetailsMagstripeWrapper.setSecurityCode(securityCode);
        }
    }

    /**
     * Opens the TRANSACTION_PROCESSING_EXECUTE measurement, moves the workflow to IN_PAYMENT and
     * the transaction to AWAITING_EXECUTION, then builds and starts the execute fragment. Each
     * result callback except replaced closes the measurement through endExecuteMeasurement.
     */
    private void startTransaction() {
        log.trace("startTransaction");
        getProfiler().beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_EXECUTE, "starting execute fragment for transaction");
        updateInternalWorkflowState(PaymentWorkflowState.IN_PAYMENT);
        transaction.propagateStateChange(TransactionState.AWAITING_EXECUTION);
        // The fragment is kept in the inherited workflowFragment field before it is started, and
        // its result decides the next step: errors end the workflow, decline and approval show a
        // result prompt, and pending voids the transaction.
        workflowFragment = getFragmentFactory().createExecuteFragment(transaction, this, transactionProcessor, new TransactionResultAdapter() {
            @Override
            public void failure(MposError error) {
                endExecuteMeasurement("transaction failed", transaction);
                errorTransaction(error);
            }

            @Override
            public void unableToGoOnline(MposError error) {
                endExecuteMeasurement("transaction is unable to go online", transaction);
                errorTransaction(error);
            }

            @Override
            public void decline() {
                endExecuteMeasurement("transaction declined", transaction);
                displayDeclinedMessage();
            }

            @Override
            public void approved() {
                endExecuteMeasurement("transaction approved", transaction);
                displayApprovedMessage();
            }

            @Override
            public void pending() {
                endExecuteMeasurement("transaction is pending", transaction);
                voidTransaction();
            }

            @Override
            public void replaced(DefaultTransaction oldTransaction, DefaultTransaction newTransaction) {

            }
        });
        workflowFragment.start();
    }

    /**
     * Shows the completion prompt for the transaction's status code. Both outcomes end in
     * returnFailure: after display with the transaction's stored error, after a display failure
     * with that prompt error.
     */
    private void displayDeclinedMessage() {
        log.trace("displayDeclinedMessage");
        transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);
        LocalizationPrompt prompt = LocalizationPrompt.COMPLETED_WITH_STATUS;
        TransactionStatusDetailsCodes codes = transaction.getStatusDetails().getCode();
        PaymentWorkflowHelper.showStatusCodePrompt(
                transaction.getAccessory(), new GenericOperationSuccessFailureListener() {
                    public void onPromptDisplayed(Accessory accessory, LocalizationPrompt prompt) {
                        returnFailure(transaction.getError());
                    }

                    public void onPromptFailed(Accessory accessory, MposError error) {
                        returnFailure(error);
                    }

                    @Override
                    public void onOperationFailure(Object source, MposError error) {
                        onPromptFailed((Accessory) source, error);
                    }

                    @Override
                    public void onOperationSuccess(Object source, Object result) {
                        onPromptDisplayed((Accessory) source, (LocalizationPrompt) result);
                    }
                },
                prompt, codes,
                transaction.getType(),
                transaction.getWorkflow()
        );
    }

    /**
     * Chooses which amount the approval prompt shows, defaulting to null, with the currency taken
     * from the gift-card details unless the type is ACTIVATION.
     */
    private void displayApprovedMessage() {
        log.trace("displayApprovedMessage");
        transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);
        BigDecimal amount = null;
        Currency currency = transaction.getGiftCardDetails().getCurrency();
        // For a fully approved charge or balance inquiry the current card balance is shown, while
        // a partial approval shows the transaction amount. A cash-out shows the previous balance,
        // and an activation shows the transaction's own amount and currency.
        switch (transaction.getType()) {
            case CHARGE:
            case BALANCE_INQUIRY:
                if (transaction.getStatus() == TransactionStatus.APPROVED) {
                    if (transaction.getStatusDetails().getCode() == TransactionStatusDetailsCodes.APPROVED_PARTIALLY) {
                        amount = transaction.getAmount();
                    } else {
                        amount = transaction.getGiftCardDetails().getCurrentBalance();
                    }
                }
                break;
            case CASHOUT:
                amount = transaction.getGiftCardDetails().getPreviousBalance();
                break;
            case ACTIVATION:
                currency = transaction.getCurrency();
                amount = transaction.getAmount();
                break;
        }
        // The chosen amount, possibly null, is formatted with the kept locale and passed as the
        // only argument to the status prompt.
        CurrencyWrapper currencyWrapper = new CurrencyWrapper(currency, locale);
        final String formattedAmount = currencyWrapper.formatAmountAndCurrency(amount);
        String[] amountArgs = { formattedAmount };
        PaymentWorkflowHelper.showStatusCodePromptWithArgs(
                transaction.getAccessory(),
                new GenericOperationSuccessFailureListener() {
                    // The workflow succeeds only once the approval prompt is displayed; a display
                    // failure turns the approved result into returnFailure with the prompt's
                    // error.
                    public void onPromptDisplayed(Accessory accessory, LocalizationPrompt prompt) {
                        returnSuccess();
                    }

                    public void onPromptFailed(Accessory accessory, MposError error) {
                        returnFailure(error);
                    }

                    @Override
                    public void onOperationFailure(Object source, MposError error) {
                        onPromptFailed((Accessory) source, error);
                    }

                    @Override
                    public void onOperationSuccess(Object source, Object result) {
                        onPromptDisplayed((Accessory) source, (LocalizationPrompt) result);
                    }
                },
                LocalizationPrompt.COMPLETED_WITH_STATUS,
                transaction.getStatusDetails().getCode(),
                transaction.getType(),
                transaction.getWorkflow(),
                amountArgs
        );
    }

    /**
     * Maps card-detection cancel reasons to abort codes: a shopper cancel becomes
     * ABORTED_SHOPPER_ABORTED and card removal becomes ABORTED_SHOPPER_REMOVED_CARD. UNKNOWN is
     * logged as a warning and aborts with no specific code. USER_OPTED_OUT never reaches this
     * method because waitForCardOnInterfaces handles it first.
     */
    private void abortOnCancelReason(AbstractCardProcessingModule.CancelReason cancelReason) {
        log.trace("abortTransaction");
        switch (cancelReason) {
            case USER_CANCELED:
                abortTransaction(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
                break;
            case CARD_REMOVED:
                abortTransaction(TransactionStatusDetailsCodes.ABORTED_SHOPPER_REMOVED_CARD);
                break;
            case UNKNOWN:
                Log.w(logTag, "cancelReason == UNKNOWN");
                this.abortTransaction();
                break;
        }
    }

    /**
     * Closes the execute measurement with the given message and the transaction status appended,
     * for example "transaction declined, status: '<status>'".
     */
    private void endExecuteMeasurement(String s, Transaction transaction) {
        getProfiler().endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_EXECUTE, s + ", status: '" + transaction.getStatus() + "'");
    }
}
