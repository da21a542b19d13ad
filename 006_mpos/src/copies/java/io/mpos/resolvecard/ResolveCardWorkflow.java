/*
 * Drives card detection for a payment: startWorkflow reads the shared currentState, narrows the
 * wanted card interfaces to those the processing options allow, and shows a prompt on the
 * accessory. Once the prompt is shown, detectCardOnInterfaces asks the card processing module for
 * a card, sometimes after the card has first been removed. The detected card type decides the next
 * step. EMV builds chip payment details, MAGSTRIPE builds them from the swipe data, ICC switches
 * to magstripe fallback and prompts again, and any other type re-prompts. The contactlessAllowed
 * flag is set in startWorkflow and read in the later callbacks. A profiler measurement opened at
 * start is closed by the success, cancel or failure overrides.
 */
package io.mpos.resolvecard;

import io.mpos.core.TransactionService;
import io.mpos.payment.support.ActiveInterfaceFilter;
import io.mpos.payment.workflow.request.WorkflowFragmentFactory;
import io.mpos.workflow.magstripe.PaymentWorkflowHelper;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.emv.priority.ProcessingOptionsContainer;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.DisplayHtmlData;
import io.mpos.shared.accessories.modules.listener.CardProcessingDetectCardListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingRemoveCardListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsFallbackReason;
import io.mpos.shared.paymentdetails.PaymentDetailsMagstripeWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsSchemesContainer;
import io.mpos.shared.provider.CardHelper;
import io.mpos.shared.provider.ProcessingOptions;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.workflows.util.ConsumerChoiceHelper;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatusDetailsCodes;

import java.util.EnumSet;
import java.util.Locale;

/**
 * Detects the credit card, tells the user what to do, gets the necessary data and creates a
 * {@link DefaultPaymentDetails} object out of it.
 */
public class ResolveCardWorkflow extends AbstractResolveCardWorkflow {

    /**
     * Reset to false on every start and set true only in the contactless-upgrade state when an
     * interface remains. getCardProcessingTraits reads it to offer opt-out, promptForInterfaces
     * reads it to pick the NFC upgrade prompt, and the cancel handler reads it to decide whether
     * an opt-out is reported.
     */
    private boolean contactlessAllowed;
    /**
     * Shared profiler instance whose detecting-card measurement is opened in startWorkflow and
     * closed in notifySuccess, notifyCancel or returnFailure.
     */
    private Profiler profiler;

    public ResolveCardWorkflow(TransactionService transactionService, Configuration configuration, Locale locale, DefaultTransaction initialState, WorkflowFragmentFactory fragmentFactory) {
        super(transactionService, configuration, locale, initialState, fragmentFactory);
        profiler = Profiler.getInstance();
    }

    /**
     * Does no work; the state dispatch lives in startWorkflow.
     */
    @Override
    protected void internalStart() {

    }

    @Override
    protected void startWorkflow() {
        // Closed again with the outcome by the notifySuccess, notifyCancel and returnFailure
        // overrides below.
        profiler.beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_DETECTING_CARD, "detecting card");

        // Cleared first so that only the upgrade branch turns contactless on; every other state
        // detects without the opt-out trait.
        contactlessAllowed = false;
        ProcessingOptionsContainer processingOptionsContainer = getConfiguration()
                .getProcessingOptionsContainer();

        // Each branch picks its own interface set and prompt from the current detection state.
        switch (currentState) {
            case CARD_NOT_SUPPORTED:
                EnumSet<AbstractCardProcessingModule.ActiveInterface> activeInterfaces
                      = ActiveInterfaceFilter
                        .filterActiveInterfaces(processingOptionsContainer,
                                EnumSet.of(AbstractCardProcessingModule.ActiveInterface.MAGSTRIPE,
                                        AbstractCardProcessingModule.ActiveInterface.ICC,
                                        AbstractCardProcessingModule.ActiveInterface.NFC));

                // With VOID_ON_TRY_ANOTHER_CARD configured, the transaction fails as an invalid
                // card even when interfaces are available, so no new card is requested.
                if (isVoidOnTryAnotherCard()) {
                    voidTransaction2();
                } else {
                    // no interface -> error
                    if (activeInterfaces.isEmpty()) {
                        returnFailure(new DefaultMposError(ErrorType.TRANSACTION_ERROR,"No allowed interface found for the transaction execution."));
                    } else {
                        // Removal is awaited only when the current details came from the contact
                        // chip, because an inserted card must leave the slot before detection
                        // restarts. Swiped or contactless details go straight to detection.
                        displayCardPrompt(isIccPayment(), LocalizationPrompt.CARD_NOT_SUPPORTED_ICC_MAGSTRIPE, activeInterfaces);
                    }
                }
                break;
            case WAITING_FOR_CARD:
                activeInterfaces = ActiveInterfaceFilter
                        .filterActiveInterfaces(processingOptionsContainer,
                                EnumSet.of(AbstractCardProcessingModule.ActiveInterface.MAGSTRIPE,
                                        AbstractCardProcessingModule.ActiveInterface.ICC,
                                        AbstractCardProcessingModule.ActiveInterface.NFC));

                // no interface -> error
                if (activeInterfaces.isEmpty()) {
                    returnFailure(new DefaultMposError(ErrorType.TRANSACTION_ERROR,"No allowed interface found for the transaction execution."));
                } else {
                    // contactlessAllowed is false here, so the upgrade prompt never appears. For
                    // example, MAGSTRIPE, ICC and NFC together give INSERT_OR_SWIPE_CARD, while
                    // NFC alone gives NONE.
                    displayCardPrompt(false, promptForInterfaces(activeInterfaces, contactlessAllowed), activeInterfaces);
                }
                break;
            case WAITING_FOR_CARD_ICC_ONLY:
                // Only the contact chip is asked for, so a swipe or tap in this state cannot be
                // detected.
                activeInterfaces = ActiveInterfaceFilter
                        .filterActiveInterfaces(processingOptionsContainer,
                                EnumSet.of(AbstractCardProcessingModule.ActiveInterface.ICC));

                // no interface -> error
                if (activeInterfaces.isEmpty()) {
                    returnFailure(new DefaultMposError(ErrorType.TRANSACTION_ERROR,"No allowed interface found for the transaction execution."));
                } else {
                    displayCardPrompt(false, LocalizationPrompt.INSERT_CARD, activeInterfaces);
                }
                break;

            case WAITING_FOR_CARD_ALLOW_CONTACTLESS_UPGRADE:

                // NFC is left out of the interfaces to detect on. Contactless is instead offered
                // through the opt-out trait, and a USER_OPTED_OUT cancel is then reported as a
                // contactless opt-out.
                activeInterfaces = ActiveInterfaceFilter
                        .filterActiveInterfaces(processingOptionsContainer,
                                EnumSet.of(AbstractCardProcessingModule.ActiveInterface.MAGSTRIPE,
                                        AbstractCardProcessingModule.ActiveInterface.ICC));

                // no interface -> error
                if (activeInterfaces.isEmpty()) {
                    returnFailure(new DefaultMposError(ErrorType.TRANSACTION_ERROR,"No allowed interface found for the transaction execution."));
                } else {
                    // Set before the prompt because the prompt's success callback reaches
                    // getCardProcessingTraits, which reads this flag.
                    contactlessAllowed = true;
                    displayCardPrompt(false, LocalizationPrompt.INSERT_OR_SWIPE_CARD_ACTIVATE_NFC, activeInterfaces);
                }
                break;
            case INSERT_REQUIRED:
                // This branch has no empty-set check and no HTML prompt. waitForCard shows
                // INSERT_CARD and starts detection even if that prompt fails.
                activeInterfaces = ActiveInterfaceFilter
                        .filterActiveInterfaces(processingOptionsContainer,
                                EnumSet.of(AbstractCardProcessingModule.ActiveInterface.ICC));
                waitForCard(false, activeInterfaces);
                break;
            case MAGSTRIPE_FALLBACK_ALLOWED:

                // With VOID_ON_MAGSTRIPE_FALLBACK configured, the transaction fails as an invalid
                // card instead of asking for a swipe.
                if (isVoidOnMagstripeFallback()) {
                    voidTransaction2();
                } else {
                    // The magstripe-only set is passed on without an empty check. Removal is
                    // awaited first if the current details came from the chip.
                    displayCardPrompt(isIccPayment(), LocalizationPrompt.SWIPE_CARD, ActiveInterfaceFilter
                            .filterActiveInterfaces(processingOptionsContainer,
                                    EnumSet.of(AbstractCardProcessingModule.ActiveInterface.MAGSTRIPE)));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shared by both void behaviours: it records the error on the transaction, then fails with
     * ERROR_CARD_INVALID_CARD.
     */
    private void voidTransaction2() {
        transaction.setError(new DefaultMposError(ErrorType.TRANSACTION_ERROR,"Configured behaviour is to void transactions in case of invalid card."));
        failWithCode(TransactionStatusDetailsCodes.ERROR_CARD_INVALID_CARD);
    }

    /**
     * Reads the behaviours afresh from the processing options on each call.
     */
    private boolean isVoidOnMagstripeFallback() {
        return getConfiguration().getProcessingOptionsContainer().getBehaviors()
                .contains(ProcessingOptions.Behavior.VOID_ON_MAGSTRIPE_FALLBACK);
    }

    private boolean isVoidOnTryAnotherCard() {
        return getConfiguration().getProcessingOptionsContainer().getBehaviors()
                .contains(ProcessingOptions.Behavior.VOID_ON_TRY_ANOTHER_CARD);    }

    /**
     * Whether the current payment details were read from the chip over the contact interface.
     */
    private boolean isIccPayment() {
        // With no payment details yet, such as on the first attempt, there is nothing to remove,
        // so the result is false.
        if (transaction.getPaymentDetails() == null) {
            return false;
        }

        // Only ICC counts. NFC_ICC also comes from a chip, but contactless cards need no removal,
        // so it returns false.
        switch (transaction.getPaymentDetails().getSource()) {
            case MAGNETIC_STRIPE:
            case MAGNETIC_STRIPE_FALLBACK:
            case NFC_MAGSTRIPE:
            case NFC_ICC:
                return false;
            case ICC:
                return true;
            default:
                return false;
        }
    }

    /**
     * The prompt is shown as HTML text on the accessory. When the display succeeds, the flow
     * continues either to a removal wait or straight to detection on the given interfaces. When it
     * fails, the error is stored and the transaction ends in error.
     */
    private void displayCardPrompt(final boolean waitForRemoval, final LocalizationPrompt prompt,
                                   final EnumSet<AbstractCardProcessingModule.ActiveInterface> interfaces) {

        Log.t("DefaultResolveCardWorkflow", "displayCardPromptAndWaitForCardRemovalAfterwards(" + waitForRemoval + ")");

        final AbstractPaymentAccessory accessory = transaction.getAccessory();
        // Plain localized text passed as the options for the display call.
        String[] options = PaymentWorkflowHelper.getLocalizedText(transaction.getType(), null, prompt, createAmountString());
        // The accessory-specific variant of the same prompt feeds the HTML builder.
        String[] alternativeOptions = PaymentWorkflowHelper.getLocalizedTextForAccessory(accessory, transaction.getType(), null, prompt, createAmountString());

        DisplayHtmlData.Builder displayHtmlDataBuilder = new DisplayHtmlData.Builder(alternativeOptions);

        // The consumer-choice footer is added only when that behaviour is enabled for this
        // transaction.
        if (ConsumerChoiceHelper.isConsumerChoiceEnabled(getConfiguration().getProcessingOptionsContainer().getBehaviors(), transaction)) {
            displayHtmlDataBuilder.setFooterText(ConsumerChoiceHelper.getConsumerChoiceFooterText(transaction));
        }

        PaymentWorkflowHelper.showHtmlText(accessory,
                prompt,
                displayHtmlDataBuilder.build(),
                options,
                new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {

                    @Override
                    public void onOperationSuccess(Accessory returnValue, LocalizationPrompt preventExecutionId) {
                        handleSuccess(returnValue, preventExecutionId);
                    }

                    @Override
                    public void onOperationFailure(Accessory returnValue, MposError error) {
                        handleFailure(returnValue, error);
                    }

                    // waitForRemoval chooses between a removal wait and immediate detection on the
                    // same interfaces.
                    public void handleSuccess(Accessory returnValue, LocalizationPrompt preventExecutionId) {
                        if (waitForRemoval) {
                            waitForCardRemoval(interfaces);
                        } else {
                            detectCardOnInterfaces(interfaces);
                        }
                    }


                    // A display failure ends the workflow here, and no card detection is started.
                    public void handleFailure(Accessory returnValue, MposError error) {
                        transaction.setError(error);
                        errorTransaction();
                    }
                });
    }

    /**
     * Unlike displayCardPrompt, a failure to show the INSERT_CARD prompt is tolerated: both
     * callbacks lead to card detection.
     */
    private void waitForCard(final boolean waitForRemoval, final EnumSet<AbstractCardProcessingModule.ActiveInterface> interfaces) {
        PaymentWorkflowHelper.showPromptWithType(transaction.getAccessory(),
                new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {

                    @Override
                    public void onOperationSuccess(Accessory accessory, LocalizationPrompt prompt) {
                        handleSuccess(accessory, prompt);
                    }

                    @Override
                    public void onOperationFailure(Accessory accessory, MposError error) {
                        handleFailure(accessory, error);
                    }

                    public void handleSuccess(Accessory accessory, LocalizationPrompt prompt) {
                        if (waitForRemoval) {
                            waitForCardRemoval(interfaces);
                        } else {
                            detectCardOnInterfaces(interfaces);
                        }
                    }

                    // The display error is dropped and detection still starts on the given
                    // interfaces.
                    public void handleFailure(Accessory accessory, MposError error) {
                        detectCardOnInterfaces(interfaces);
                    }
                },
                LocalizationPrompt.INSERT_CARD,
                transaction.getType(),
                createAmountString());
    }

    /**
     * After removal, detection restarts on the same interfaces. A cancel is forwarded with its
     * reason, and a module failure stores the error and ends the transaction.
     */
    private void waitForCardRemoval(final EnumSet<AbstractCardProcessingModule.ActiveInterface> interfaces) {
        transaction.getAccessory().getCardProcessingModule()
                .detectCardRemoval(new CardProcessingRemoveCardListener() {

                    @Override
                    public void success(PaymentAccessory accessory) {
                        detectCardOnInterfaces(interfaces);
                    }

                    @Override
                    public void cancel(PaymentAccessory accessory, AbstractCardProcessingModule.CancelReason reason) {
                        cancelWithReason(reason);
                    }

                    @Override
                    public void failure(PaymentAccessory accessory, MposError error) {
                        transaction.setError(error);
                        errorTransaction();
                    }
                }, false);
    }

    /**
     * The allowed traits are computed at call time, so they reflect contactlessAllowed as set by
     * the latest startWorkflow.
     */
    private void detectCardOnInterfaces(final EnumSet<AbstractCardProcessingModule.ActiveInterface> interfaces) {

        PaymentAccessory paymentAccessory = transaction.getAccessory();
        final ProcessingOptionsContainer processingOptions = getConfiguration().getProcessingOptionsContainer();
        EnumSet<AbstractCardProcessingModule.CardProcessingTrait> allowedTraits = getCardProcessingTraits(processingOptions);

        paymentAccessory.getCardProcessingModule().detectCardOnInterface(interfaces, allowedTraits,
                new CardProcessingDetectCardListener() {

                    @Override
                    public void success(PaymentAccessory accessory, AbstractCardProcessingModule.CardType cardType, MagstripeInformation magstripeInformation) {
                        Log.t("DefaultResolveCardWorkflow", "got detect card feedback=" + cardType);

                        // The card state changes before the details are built, and chip details
                        // carry only their source at this point.
                        if (cardType == AbstractCardProcessingModule.CardType.EMV) {
                            transaction.propagateStateChange(TransactionState.AWAITING_CARD_IDENTIFICATION);
                            handleIccCard();
                        } else if (cardType == AbstractCardProcessingModule.CardType.ICC) {
                            // The state switches before the swipe prompt so that
                            // handleMagstripeCard later tags the source MAGNETIC_STRIPE_FALLBACK.
                            // The existing payment details are cast to DefaultPaymentDetails and
                            // marked as fallback with reason CARD_ERROR.
                            currentState = CardDetectionState.MAGSTRIPE_FALLBACK_ALLOWED;
                            ((DefaultPaymentDetails) transaction.getPaymentDetails()).setFallback(true);
                            ((DefaultPaymentDetails) transaction.getPaymentDetails()).setFallbackReason(PaymentDetailsFallbackReason.CARD_ERROR);
                            // Passing true makes the workflow wait for the card to leave the slot
                            // before swipe detection starts, and only the magstripe interface is
                            // listened to.
                            displayCardPrompt(true, LocalizationPrompt.SWIPE_CARD, EnumSet.of(AbstractCardProcessingModule.ActiveInterface.MAGSTRIPE));
                        } else if (cardType == AbstractCardProcessingModule.CardType.MAGSTRIPE) {
                            // The swipe data delivered with the detection result is turned into
                            // payment details.
                            transaction.propagateStateChange(TransactionState.AWAITING_CARD_IDENTIFICATION);
                            handleMagstripeCard(magstripeInformation);
                        } else {
                            // For any other card type the user is prompted again.
                            // contactlessAllowed is kept, so in the upgrade state with MAGSTRIPE
                            // and ICC active the prompt becomes INSERT_OR_SWIPE_CARD_ACTIVATE_NFC.
                            // NFC is now part of the detected interfaces if the options allow it.
                            EnumSet<AbstractCardProcessingModule.ActiveInterface> activeInterfaces = ActiveInterfaceFilter
                                    .filterActiveInterfaces(processingOptions,
                                            EnumSet.of(AbstractCardProcessingModule.ActiveInterface.MAGSTRIPE,
                                                    AbstractCardProcessingModule.ActiveInterface.ICC,
                                                    AbstractCardProcessingModule.ActiveInterface.NFC));
                            displayCardPrompt(false, promptForInterfaces(activeInterfaces, contactlessAllowed), activeInterfaces);
                        }
                    }

                    @Override
                    public void failure(PaymentAccessory accessory, MposError error) {
                        transaction.setError(error);
                        errorTransaction();
                    }

                    @Override
                    public void cancel(PaymentAccessory accessory, AbstractCardProcessingModule.CancelReason reason) {
                        // The opt-out is reported as contactless only when it was offered. Either
                        // way the reason is not CONSUMER_CHOICE_SELECTED, so cancelWithReason
                        // below also runs.
                        if (reason == AbstractCardProcessingModule.CancelReason.USER_OPTED_OUT) {
                            if (contactlessAllowed) {
                                notifyOptedOut(ContactlessMode.CONTACTLESS);
                            } else {
                                Log.d("DefaultResolveCardWorkflow", "got opted out from card processing module without allowing it");
                            }
                        }

                        // Consumer choice does not cancel the workflow. It flags manual
                        // application selection and restarts detection on the chip only through
                        // waitForCard.
                        if (reason == AbstractCardProcessingModule.CancelReason.CONSUMER_CHOICE_SELECTED) {
                            ((DefaultPaymentDetails) transaction.getPaymentDetails()).setManualApplicationSelection(true);
                            EnumSet<AbstractCardProcessingModule.ActiveInterface> activeInterfaces = ActiveInterfaceFilter
                                    .filterActiveInterfaces(processingOptions,
                                            EnumSet.of(AbstractCardProcessingModule.ActiveInterface.ICC));
                            waitForCard(false, activeInterfaces);
                        } else {
                            cancelWithReason(reason);
                        }
                    }
                });
    }

    /**
     * Builds the trait set from scratch on each call. For example, in the upgrade state with
     * consumer choice enabled it holds OPT_OUT_AVAILABLE and CONSUMER_CHOICE_AVAILABLE, and in
     * other states it may be empty.
     */
    private EnumSet<AbstractCardProcessingModule.CardProcessingTrait> getCardProcessingTraits(ProcessingOptionsContainer options) {
        EnumSet<AbstractCardProcessingModule.CardProcessingTrait> allowedTraits =
                EnumSet.noneOf(AbstractCardProcessingModule.CardProcessingTrait.class);
        if (contactlessAllowed) {
            allowedTraits.add(AbstractCardProcessingModule.CardProcessingTrait.OPT_OUT_AVAILABLE);
        }
        if (ConsumerChoiceHelper.isConsumerChoiceEnabled(options.getBehaviors(), transaction)) {
            allowedTraits.add(AbstractCardProcessingModule.CardProcessingTrait.CONSUMER_CHOICE_AVAILABLE);
        }
        return allowedTraits;
    }

    /**
     * New details are created rather than reusing the fallback-flagged ones on the transaction.
     * The source depends on whether the workflow reached this point through the fallback state.
     */
    private void handleMagstripeCard(MagstripeInformation info) {
        DefaultPaymentDetails paymentDetails = new DefaultPaymentDetails();

        if (currentState == CardDetectionState.MAGSTRIPE_FALLBACK_ALLOWED) {
            paymentDetails.setSource(PaymentDetailsSource.MAGNETIC_STRIPE_FALLBACK);
        } else {
            paymentDetails.setSource(PaymentDetailsSource.MAGNETIC_STRIPE);
        }


        // The wrapper writes the magstripe information and scheme name into paymentDetails.
        PaymentDetailsMagstripeWrapper wrapper = new PaymentDetailsMagstripeWrapper(paymentDetails);
        wrapper.setMagstripeInformation(info);
        // The scheme is derived from the masked account number, and the scheme name is then looked
        // up from that scheme, so this order must be kept.
        paymentDetails.setScheme(CardHelper.schemeForAccountNumber(info.getMaskedAccountNumber(), true));
        wrapper.setSchemeName(PaymentDetailsSchemesContainer.schemeNameForScheme(paymentDetails.getScheme()));

        // The idle screen is scheduled before success is reported, so the display returns to idle
        // later.
        transaction.getAccessory().getDisplayModule().displayIdleScreenAfterTimeout();

        notifySuccess(paymentDetails);
    }

    /**
     * Chip details are created with the ICC source alone and handed on through notifySuccess.
     */
    private void handleIccCard() {
        DefaultPaymentDetails paymentDetails = new DefaultPaymentDetails();
        paymentDetails.setSource(PaymentDetailsSource.ICC);

        transaction.getAccessory().getDisplayModule().displayIdleScreenAfterTimeout();

        notifySuccess(paymentDetails);
    }

    @Override
    protected void notifySuccess(DefaultPaymentDetails paymentDetails) {
        // The measurement ends before the superclass call so the timing covers only card
        // detection.
        profiler.endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_DETECTING_CARD, "got card information, now starting appropriate workflow");
        super.notifySuccess(paymentDetails);
    }

    @Override
    protected void notifyCancel(AbstractCardProcessingModule.CancelReason reason) {
        // The cancel reason's name is recorded with the end of the measurement.
        profiler.endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_DETECTING_CARD, "cancel detecting card for reason " + reason.name());
        super.notifyCancel(reason);
    }

    @Override
    protected void returnFailure(MposError error) {
        // Failures close the measurement as an error, carrying the error text.
        profiler.endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_DETECTING_CARD, error.toString());
        super.returnFailure(error);
    }

    /**
     * NFC never affects the result. For example, MAGSTRIPE with ICC gives INSERT_OR_SWIPE_CARD, or
     * INSERT_OR_SWIPE_CARD_ACTIVATE_NFC when upgrade is true. MAGSTRIPE alone gives SWIPE_CARD,
     * ICC alone gives INSERT_CARD, and NFC alone or an empty set gives NONE.
     */
    private LocalizationPrompt promptForInterfaces(EnumSet<AbstractCardProcessingModule.ActiveInterface> interfaces, boolean upgrade) {
        if (interfaces.contains(AbstractCardProcessingModule.ActiveInterface.MAGSTRIPE)
                && interfaces.contains(AbstractCardProcessingModule.ActiveInterface.ICC)) {
            if (upgrade) {
                return LocalizationPrompt.INSERT_OR_SWIPE_CARD_ACTIVATE_NFC;
            } else {
                return LocalizationPrompt.INSERT_OR_SWIPE_CARD;
            }
        } else if (interfaces.contains(AbstractCardProcessingModule.ActiveInterface.MAGSTRIPE)) {
            return LocalizationPrompt.SWIPE_CARD;
        } else if (interfaces.contains(AbstractCardProcessingModule.ActiveInterface.ICC)) {
            return LocalizationPrompt.INSERT_CARD;
        } else {
            return LocalizationPrompt.NONE;
        }
    }
}
