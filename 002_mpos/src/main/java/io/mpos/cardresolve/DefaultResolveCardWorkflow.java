/*
 * Concrete card-detection workflow that picks the reader interfaces and prompt from the current
 * CardDetectionState, shows the prompt on the accessory, and waits for a card. runSecondaryChecks
 * resolves the allowed interfaces, and then promptAndWaitForRemoval or promptInsertCard shows a
 * prompt and moves on to detectCard, sometimes waiting first for a card to be removed.
 * detectCard's listener turns the card type into ICC details, magstripe details, a magstripe
 * fallback retry or a new prompt; cancels and errors go to the base-class paths. A profiler
 * measurement opened in runSecondaryChecks is closed by whichever of the notify overrides fires.
 */
package io.mpos.cardresolve;

import io.mpos.resolvecard.CancelOutcome;
import io.mpos.resolvecard.CardDetectionState;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.cardprocessing.ActiveInterfaceResolver;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.CardProcessingDetectCardListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingRemoveCardListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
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
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.TransactionState;
import io.mpos.workflow.magstripe.PaymentWorkflowHelper;

import java.util.EnumSet;

public class DefaultResolveCardWorkflow extends AbstractResolveCardWorkflow {

    /**
     * Raised only in WAITING_FOR_CARD_ALLOW_CONTACTLESS_UPGRADE when interfaces are available. It
     * is passed to the detection module and decides whether a shopper opt-out becomes an upgrade.
     */
    private boolean contactlessAllowed;

    public DefaultResolveCardWorkflow(DefaultProvider provider, DefaultTransaction transaction) {
        super(provider, transaction);
    }

    @Override
    protected void runSecondaryChecks() {
        // Opens the card-detection measurement that the notify overrides close.
        profiler.beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_DETECTING_CARD, "detecting card");
        EnumSet<AbstractCardProcessingModule.ActiveInterface> activeInterfaces;

        // Reset on every run so an earlier upgrade state cannot carry into a new detection.
        contactlessAllowed = false;
        switch (state) {
            // Both fallback states open only the magstripe interface. The removal wait applies
            // when the earlier payment details came from the chip, so that card has to leave the
            // slot before the swipe is detected.
            case MAGSTRIPE_FALLBACK_ALLOWED_WITHOUT_FALLBACK_INDICATOR:
            case MAGSTRIPE_FALLBACK_ALLOWED_REQUIRES_INDICATOR:
                activeInterfaces = ActiveInterfaceResolver.resolveActiveInterfaces(processingOptionsContainer, EnumSet.of(AbstractCardProcessingModule.ActiveInterface.MAGSTRIPE));
                promptAndWaitForRemoval(isIccSource(), LocalizationPrompt.SWIPE_CARD, activeInterfaces);
                break;
            case WAITING_FOR_CARD:
                // All three interfaces are requested and ActiveInterfaceResolver narrows them
                // using the processing options; an empty result fails without any prompt.
                // contactlessAllowed was just reset, so selectPrompt never picks the
                // NFC-activation prompt here.
                activeInterfaces = ActiveInterfaceResolver.resolveActiveInterfaces(processingOptionsContainer, EnumSet.of(AbstractCardProcessingModule.ActiveInterface.MAGSTRIPE, AbstractCardProcessingModule.ActiveInterface.ICC, AbstractCardProcessingModule.ActiveInterface.NFC));
                if (activeInterfaces.isEmpty()) {
                    notifyFailure(new DefaultMposError(ErrorType.TRANSACTION_ERROR, "No allowed interface found for the transaction execution."));
                } else {
                    promptAndWaitForRemoval(false, selectPrompt(activeInterfaces, contactlessAllowed), activeInterfaces);
                }
                break;
            case WAITING_FOR_CARD_ALLOW_CONTACTLESS_UPGRADE:
                // NFC is left out of the requested set, but contactlessAllowed is raised before
                // prompting, so detectCard passes true to the module and a later opt-out becomes
                // an upgrade.
                activeInterfaces = ActiveInterfaceResolver.resolveActiveInterfaces(processingOptionsContainer, EnumSet.of(AbstractCardProcessingModule.ActiveInterface.MAGSTRIPE, AbstractCardProcessingModule.ActiveInterface.ICC));
                if (activeInterfaces.isEmpty()) {
                    notifyFailure(new DefaultMposError(ErrorType.TRANSACTION_ERROR, "No allowed interface found for the transaction execution."));
                } else {
                    contactlessAllowed = true;
                    promptAndWaitForRemoval(false, LocalizationPrompt.INSERT_OR_SWIPE_CARD_ACTIVATE_NFC, activeInterfaces);
                }
                break;
            case CARD_NOT_SUPPORTED:
                activeInterfaces = ActiveInterfaceResolver.resolveActiveInterfaces(processingOptionsContainer, EnumSet.of(AbstractCardProcessingModule.ActiveInterface.MAGSTRIPE, AbstractCardProcessingModule.ActiveInterface.ICC, AbstractCardProcessingModule.ActiveInterface.NFC));
                if (activeInterfaces.isEmpty()) {
                    notifyFailure(new DefaultMposError(ErrorType.TRANSACTION_ERROR, "No allowed interface found for the transaction execution."));
                } else {
                    // Asks for a different card, waiting first for removal when the previous card
                    // was read by chip.
                    promptAndWaitForRemoval(isIccSource(), LocalizationPrompt.CARD_NOT_SUPPORTED_ICC_MAGSTRIPE, activeInterfaces);
                }
                break;
            case WAITING_FOR_CARD_ICC_ONLY:
                // Chip only: the workflow fails if the processing options do not allow ICC.
                activeInterfaces = ActiveInterfaceResolver.resolveActiveInterfaces(processingOptionsContainer, EnumSet.of(AbstractCardProcessingModule.ActiveInterface.ICC));
                if (activeInterfaces.isEmpty()) {
                    notifyFailure(new DefaultMposError(ErrorType.TRANSACTION_ERROR, "No allowed interface found for the transaction execution."));
                } else {
                    promptAndWaitForRemoval(false, LocalizationPrompt.INSERT_CARD, activeInterfaces);
                }
                break;
            case INSERT_REQUIRED:
                activeInterfaces = ActiveInterfaceResolver.resolveActiveInterfaces(processingOptionsContainer, EnumSet.of(AbstractCardProcessingModule.ActiveInterface.ICC));
                // Goes through promptInsertCard, which continues to detection even when the prompt
                // cannot be shown.
                promptInsertCard(false, activeInterfaces);
                break;
        }
    }

    /**
     * True only when existing payment details came from the chip. No payment details, any NFC or
     * magstripe source, and any other source all give false.
     */
    private boolean isIccSource() {
        if (transaction.getPaymentDetails() == null) {
            return false;
        }
        PaymentDetailsSource source = transaction.getPaymentDetails().getSource();
        switch (source) {
            case ICC:
                return true;
            case NFC_ICC:
            case NFC_MAGSTRIPE:
            case MAGNETIC_STRIPE:
            case MAGNETIC_STRIPE_FALLBACK:
                return false;
            default:
                return false;
        }
    }

    /**
     * waitForRemoval decides whether a card must be taken out before detection starts. If the
     * prompt cannot be shown, the error is stored on the transaction and fail runs, so no
     * detection happens.
     */
    private void promptAndWaitForRemoval(final boolean waitForRemoval, LocalizationPrompt prompt, final EnumSet<AbstractCardProcessingModule.ActiveInterface> activeInterfaces) {
        Log.t("DefaultResolveCardWorkflow", "displayCardPromptAndWaitForCardRemovalAfterwards");
        PaymentWorkflowHelper.displayPrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener() {

            public void handleSuccess(Accessory accessory, LocalizationPrompt prompt) {
                if (waitForRemoval) {
                    waitForCardRemoval(activeInterfaces);
                } else {
                    detectCard(activeInterfaces);
                }
            }

            public void handleFailure(Accessory accessory, MposError error) {
                transaction.setError(error);
                fail();
            }

            // The listener is untyped, so these overrides cast back to accessory and prompt before
            // delegating.
            @Override
            public void onOperationFailure(Object accessory, MposError error) {
                handleFailure((Accessory) accessory, error);
            }

            @Override
            public void onOperationSuccess(Object accessory, Object prompt) {
                handleSuccess((Accessory) accessory, (LocalizationPrompt) prompt);
            }
        }, prompt, formatAmount());
    }

    private void promptInsertCard(final boolean waitForRemoval, final EnumSet<AbstractCardProcessingModule.ActiveInterface> activeInterfaces) {
        // Always shows INSERT_CARD. The waitForRemoval flag is honoured on success, but
        // runSecondaryChecks passes false. A failed prompt still leads to detection.
        PaymentWorkflowHelper.displayPrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener() {

            public void handleSuccess(Accessory accessory, LocalizationPrompt prompt) {
                if (waitForRemoval) {
                    waitForCardRemoval(activeInterfaces);
                } else {
                    detectCard(activeInterfaces);
                }
            }

            public void handleFailure(Accessory accessory, MposError error) {
                //proceed with card detection even if the prompt could not be shown
                detectCard(activeInterfaces);
            }

            @Override
            public void onOperationFailure(Object accessory, MposError error) {
                handleFailure((Accessory) accessory, error);
            }

            @Override
            public void onOperationSuccess(Object accessory, Object prompt) {
                handleSuccess((Accessory) accessory, (LocalizationPrompt) prompt);
            }
        }, LocalizationPrompt.INSERT_CARD, formatAmount());
    }


    private void waitForCardRemoval(final EnumSet<AbstractCardProcessingModule.ActiveInterface> activeInterfaces) {
        // Once the card is removed, detection starts. A cancel is handled as a shopper cancel with
        // its reason, and a failure stores the error and runs fail.
        transaction.getAccessory().getCardProcessingModule().detectCardRemoval(new CardProcessingRemoveCardListener() {
            @Override
            public void success(PaymentAccessory paymentAccessory) {
                detectCard(activeInterfaces);
            }

            @Override
            public void cancel(PaymentAccessory paymentAccessory, AbstractCardProcessingModule.CancelReason cancelReason) {
                handleCancel(cancelReason);
            }

            @Override
            public void failure(PaymentAccessory paymentAccessory, MposError mposError) {
                transaction.setError(mposError);
                fail();
            }
        });
    }

    private void detectCard(final EnumSet<AbstractCardProcessingModule.ActiveInterface> activeInterfaces) {
        // contactlessAllowed is read at call time, so the value set by runSecondaryChecks reaches
        // the module.
        transaction
                .getAccessory()
                .getCardProcessingModule()
                .detectCardOnInterface(
                        activeInterfaces,
                        contactlessAllowed,
                        new CardProcessingDetectCardListener() {

                            @Override
                            public void success(PaymentAccessory aPaymentAccessory, AbstractCardProcessingModule.CardType aCardType, MagstripeInformation aMagstripeInformation) {
                                Log.t("DefaultResolveCardWorkflow", "got detect card feedback=" + aCardType);
                                // EMV means the chip was accepted: the transaction moves to card
                                // identification and ICC details are reported.
                                if (aCardType == AbstractCardProcessingModule.CardType.EMV) {
                                    transaction.propagateStateChange(TransactionState.AWAITING_CARD_IDENTIFICATION);
                                    completeIcc();
                                } else if (aCardType == AbstractCardProcessingModule.CardType.ICC) {
                                    //icc card has not been accepted by accessory hardware
                                    //magstripe fallback allowed
                                    state = CardDetectionState.MAGSTRIPE_FALLBACK_ALLOWED_REQUIRES_INDICATOR;
                                    // The fallback flag and the card-error reason are set only on
                                    // payment details that already exist.
                                    if (transaction.getPaymentDetails() != null) {
                                        ((DefaultPaymentDetails) transaction.getPaymentDetails()).setFallback(true);
                                        ((DefaultPaymentDetails) transaction.getPaymentDetails()).setFallbackReason(PaymentDetailsFallbackReason.CARD_ERROR);
                                    }
                                    // The state was set to the fallback-with-indicator value
                                    // first, so a later swipe is reported as
                                    // MAGNETIC_STRIPE_FALLBACK. Passing true makes the shopper
                                    // remove the chip card before the swipe is detected.
                                    promptAndWaitForRemoval(true, LocalizationPrompt.SWIPE_CARD, EnumSet.of(AbstractCardProcessingModule.ActiveInterface.MAGSTRIPE));
                                } else if (aCardType == AbstractCardProcessingModule.CardType.MAGSTRIPE) {
                                    transaction.propagateStateChange(TransactionState.AWAITING_CARD_IDENTIFICATION);
                                    completeMagstripe(aMagstripeInformation);
                                } else { //else something went wrong, please reposition card
                                    // Any other card type resolves all interfaces again and
                                    // prompts again. This local set shadows the parameter, so a
                                    // fallback-only or chip-only restriction is replaced by the
                                    // full allowed set.
                                    EnumSet<AbstractCardProcessingModule.ActiveInterface> activeInterfaces = ActiveInterfaceResolver.resolveActiveInterfaces(processingOptionsContainer, EnumSet.of(AbstractCardProcessingModule.ActiveInterface.MAGSTRIPE, AbstractCardProcessingModule.ActiveInterface.ICC, AbstractCardProcessingModule.ActiveInterface.NFC));
                                    promptAndWaitForRemoval(false, selectPrompt(activeInterfaces, contactlessAllowed), activeInterfaces);
                                }
                            }

                            @Override
                            public void failure(PaymentAccessory aPaymentAccessory,
                                                MposError aError) {
                                transaction.setError(aError);
                                fail();
                            }

                            @Override
                            public void cancel(PaymentAccessory aPaymentAccessory,
                                               AbstractCardProcessingModule.CancelReason aReason) {
                                // An opt-out counts only when contactless was allowed; the
                                // listener then gets an upgrade with CancelOutcome.USER_OPTED_OUT.
                                // Otherwise it is only logged and nothing is reported for this
                                // detection.
                                if (aReason == AbstractCardProcessingModule.CancelReason.USER_OPTED_OUT) {
                                    if (contactlessAllowed) {
                                        notifyUpgrade(CancelOutcome.USER_OPTED_OUT);
                                    } else {
                                        Log.d("DefaultResolveCardWorkflow", "got opted out from card processing module without allowing it");
                                    }
                                } else {
                                    handleCancel(aReason);
                                }
                            }
                        });
    }

    /**
     * The source depends on state: MAGNETIC_STRIPE_FALLBACK after a rejected chip, plain
     * MAGNETIC_STRIPE otherwise. The scheme is derived from the masked account number, and its
     * name is set through the magstripe wrapper built around these details.
     */
    private void completeMagstripe(MagstripeInformation aMagstripeInformation) {
        DefaultPaymentDetails paymentDetails = new DefaultPaymentDetails();
        if (state == CardDetectionState.MAGSTRIPE_FALLBACK_ALLOWED_REQUIRES_INDICATOR) {
            paymentDetails.setSource(PaymentDetailsSource.MAGNETIC_STRIPE_FALLBACK);
        } else {
            paymentDetails.setSource(PaymentDetailsSource.MAGNETIC_STRIPE);
        }
        PaymentDetailsMagstripeWrapper paymentDetailsWrapper = new PaymentDetailsMagstripeWrapper(paymentDetails);
        paymentDetailsWrapper.setMagstripeInformation(aMagstripeInformation);
        paymentDetails.setScheme(CardHelper.schemeForAccountNumber(aMagstripeInformation.getMaskedAccountNumber(), true));
        paymentDetailsWrapper.setSchemeName(PaymentDetailsSchemesContainer.schemeNameForScheme(paymentDetails.getScheme()));

        // The accessory is told to return to idle after a timeout before the listener hears of
        // success.
        transaction.getAccessory().getDisplayModule().displayIdleScreenAfterTimeout();

        notifySuccess(paymentDetails);
    }

    private void completeIcc() {
        // Only the source is set on these ICC details before they are reported.
        DefaultPaymentDetails paymentDetails = new DefaultPaymentDetails();
        paymentDetails.setSource(PaymentDetailsSource.ICC);
        transaction.getAccessory().getDisplayModule().displayIdleScreenAfterTimeout();
        notifySuccess(paymentDetails);
    }

    @Override
    protected void execute() {

    }

    /**
     * Profiler instance shared by runSecondaryChecks and the three notify overrides.
     */
    Profiler profiler = Profiler.getInstance();

    @Override
    protected void notifySuccess(DefaultPaymentDetails aPaymentDetails) {
        // Each notify override ends the detection measurement before delegating, so each outcome
        // closes the measurement opened in runSecondaryChecks.
        profiler.endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_DETECTING_CARD, "got card information, now starting appropriate workflow");
        super.notifySuccess(aPaymentDetails);
    }

    @Override
    protected void notifyCancel(AbstractCardProcessingModule.CancelReason reason) {
        profiler.endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_DETECTING_CARD, "cancel detecting card for reason " + reason.name());
        super.notifyCancel(reason);
    }

    @Override
    protected void notifyFailure(MposError aError) {
        // aError must not be null, because toString is called on it before delegating.
        profiler.endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_DETECTING_CARD, aError.toString());
        super.notifyFailure(aError);
    }

    /**
     * Picks the prompt from the resolved interfaces. Magstripe and ICC together give
     * INSERT_OR_SWIPE_CARD, or the NFC-activation variant when includeContactless is set. Either
     * one alone gives SWIPE_CARD or INSERT_CARD, and NFC alone or an empty set gives NONE.
     * Example: {ICC, NFC} lacks magstripe, so it yields INSERT_CARD.
     */
    private LocalizationPrompt selectPrompt(EnumSet<AbstractCardProcessingModule.ActiveInterface> activeInterfaces, boolean includeContactless) {
        if (activeInterfaces.contains(AbstractCardProcessingModule.ActiveInterface.MAGSTRIPE) && activeInterfaces.contains(AbstractCardProcessingModule.ActiveInterface.ICC)) {
            if (includeContactless) {
                return LocalizationPrompt.INSERT_OR_SWIPE_CARD_ACTIVATE_NFC;
            } else {
                return LocalizationPrompt.INSERT_OR_SWIPE_CARD;
            }
        } else if (activeInterfaces.contains(AbstractCardProcessingModule.ActiveInterface.MAGSTRIPE)) {
            return LocalizationPrompt.SWIPE_CARD;
        } else if (activeInterfaces.contains(AbstractCardProcessingModule.ActiveInterface.ICC)) {
            return LocalizationPrompt.INSERT_CARD;
        } else {
            return LocalizationPrompt.NONE;
        }
    }
}
