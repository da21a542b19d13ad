/*
 * Receives the card processing module's detect-card result and routes it back into
 * ResolveCardWorkflow. An EMV or MAGSTRIPE card ends the workflow with new payment details. An ICC
 * report, or any other card type, leads to a new prompt. A failure errors the transaction, and a
 * cancel either returns the contactless-upgrade opt-out or aborts. It reads and writes the
 * workflow's package-visible state, transaction and contactlessUpgrade fields, so the source given
 * to a swiped card depends on the state that an earlier ICC report left behind.
 */
package io.mpos.resolvecard;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.internal.abort.ProcessingOptionsContainer;
import io.mpos.workflow.card.CardRemovalWatcher;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule.ActiveInterface;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule.CancelReason;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule.CardType;
import io.mpos.shared.accessories.modules.listener.CardProcessingDetectCardListener;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsFallbackReason;
import io.mpos.shared.paymentdetails.PaymentDetailsMagstripeWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsSchemesContainer;
import io.mpos.shared.provider.CardHelper;
import io.mpos.transactions.TransactionState;

import java.util.EnumSet;

/**
 * Turns the detected card type into payment details for returnSuccess, or into a new prompt. The
 * processing options are kept only to rebuild the interface set when re-prompting.
 */
final class CardDetectionListener implements CardProcessingDetectCardListener {

    private ProcessingOptionsContainer processingOptions;

    private ResolveCardWorkflow workflow;

    CardDetectionListener(final ResolveCardWorkflow workflow, final ProcessingOptionsContainer processingOptions) {
        this.workflow = workflow;
        this.processingOptions = processingOptions;
    }

    /**
     * Each branch either ends the workflow through returnSuccess or starts a new prompt whose
     * listeners call back into this class, so only one branch runs per detection.
     */
    @Override
    public final void success(PaymentAccessory paymentAccessory, CardType cardType, MagstripeInformation magstripeInformation) {
        Log.t("DefaultResolveCardWorkflow", "got detect card feedback=" + cardType);
        // A card reported after the workflow was aborted is dropped, so no payment starts on the
        // aborted transaction.
        if (!workflow.canBeAborted()) {
            return;
        }
        // An EMV card only gets its source set to ICC here; unlike the MAGSTRIPE branch, no scheme
        // is derived, because no magstripe data is read for it.
        if (cardType == CardType.EMV) {
            // The transaction moves to AWAITING_CARD_IDENTIFICATION before returnSuccess, so the
            // state is in place when the next workflow starts.
            workflow.transaction.propagateStateChange(TransactionState.AWAITING_CARD_IDENTIFICATION);
            DefaultPaymentDetails paymentDetails = new DefaultPaymentDetails();
            paymentDetails.setSource(PaymentDetailsSource.ICC);
            // Asks the reader display to fall back to its idle screen after a timeout, since no
            // further prompt follows from this workflow.
            workflow.transaction.getAccessory().getDisplayModule().displayIdleScreenAfterTimeout();
            workflow.returnSuccess(paymentDetails);
        } else if (cardType == CardType.ICC) {
            // The state is set before prompting so that a later MAGSTRIPE result is tagged
            // MAGNETIC_STRIPE_FALLBACK. Payment details already on the transaction are marked as
            // a fallback too. The swipe-only set is not filtered by the processing options.
            workflow.state = CardDetectionState.MAGSTRIPE_FALLBACK_ALLOWED_REQUIRES_INDICATOR;
            if (workflow.transaction.getPaymentDetails() != null) {
                ((DefaultPaymentDetails) workflow.transaction.getPaymentDetails()).setFallback(true);
                ((DefaultPaymentDetails) workflow.transaction.getPaymentDetails()).setFallbackReason(PaymentDetailsFallbackReason.CARD_ERROR);
            }
            workflow.promptForCard(true, LocalizationPrompt.SWIPE_CARD, EnumSet.of(ActiveInterface.MAGSTRIPE));
        } else if (cardType == CardType.MAGSTRIPE) {
            workflow.transaction.propagateStateChange(TransactionState.AWAITING_CARD_IDENTIFICATION);
            DefaultPaymentDetails paymentDetails = new DefaultPaymentDetails();
            // The fallback source is used only when the ICC branch set
            // MAGSTRIPE_FALLBACK_ALLOWED_REQUIRES_INDICATOR. For example, a chip read fails, the
            // ICC branch sets the state, and the following swipe arrives here and is tagged
            // MAGNETIC_STRIPE_FALLBACK. A swipe without that state gets plain MAGNETIC_STRIPE.
            if (workflow.state == CardDetectionState.MAGSTRIPE_FALLBACK_ALLOWED_REQUIRES_INDICATOR) {
                paymentDetails.setSource(PaymentDetailsSource.MAGNETIC_STRIPE_FALLBACK);
            } else {
                paymentDetails.setSource(PaymentDetailsSource.MAGNETIC_STRIPE);
            }
            PaymentDetailsMagstripeWrapper schemeWrapper = new PaymentDetailsMagstripeWrapper(paymentDetails);
            schemeWrapper.setMagstripeInformation(magstripeInformation);
            // magstripeInformation must be non-null on a MAGSTRIPE result, or this dereference
            // throws a NullPointerException. The scheme comes from the masked account number, and
            // its display name is then set through the wrapper built over paymentDetails.
            paymentDetails.setScheme(CardHelper.schemeForAccountNumber(magstripeInformation.getMaskedAccountNumber(), true));
            schemeWrapper.setSchemeName(PaymentDetailsSchemesContainer.schemeNameForScheme(paymentDetails.getScheme()));
            workflow.transaction.getAccessory().getDisplayModule().displayIdleScreenAfterTimeout();
            workflow.returnSuccess(paymentDetails);
        } else {
            // The interfaces are whatever CardRemovalWatcher.getActiveInterfaces returns for the
            // processing options and the full set. If that set is empty, choosePrompt yields NONE
            // and the prompt is still shown. With MAGSTRIPE and ICC allowed and contactlessUpgrade
            // false, the prompt is INSERT_OR_SWIPE_CARD.
            EnumSet<ActiveInterface> possibleInterfaces = CardRemovalWatcher.getActiveInterfaces(processingOptions, EnumSet.of(
                    ActiveInterface.MAGSTRIPE, ActiveInterface.ICC, ActiveInterface.NFC));
            workflow.promptForCard(false, ResolveCardWorkflow.choosePrompt(possibleInterfaces, workflow.contactlessUpgrade), possibleInterfaces);
        }
    }

    /**
     * Stores the error on the transaction first, then lets errorTransaction end the workflow.
     */
    @Override
    public final void failure(PaymentAccessory paymentAccessory, MposError error) {
        workflow.transaction.setError(error);
        workflow.errorTransaction();
    }

    /**
     * USER_OPTED_OUT ends the workflow only when a contactless upgrade was offered. Otherwise it
     * is just logged, and this listener makes no further call on the workflow. Every other reason
     * aborts with that reason.
     */
    @Override
    public final void cancel(PaymentAccessory paymentAccessory, CancelReason reason) {
        if (reason == CancelReason.USER_OPTED_OUT) {
            if (workflow.contactlessUpgrade) {
                workflow.returnUpgrade(CancelOutcome.USER_OPTED_OUT);
            } else {
                Log.d("DefaultResolveCardWorkflow", "got opted out from card processing module without allowing it");
            }
        } else {
            workflow.abortWithReason(reason);
        }
    }
}
