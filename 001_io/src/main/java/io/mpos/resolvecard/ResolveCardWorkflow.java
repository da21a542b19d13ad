/*
 * Uses the detection state inherited from AbstractResolveCardWorkflow to choose which interfaces
 * to allow and which prompt to show. It then hands off to CardPromptListener or
 * InsertCardListener, and their listeners call back into promptForCard, the return methods and the
 * package-visible contactlessUpgrade field. startWorkflow resets contactlessUpgrade, and only
 * WAITING_FOR_CARD_ALLOW_CONTACTLESS_UPGRADE sets it true. That flag later changes the chosen
 * prompt, what detection is asked for, and how a USER_OPTED_OUT cancel is handled.
 */
package io.mpos.resolvecard;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.internal.abort.ProcessingOptionsContainer;
import io.mpos.internal.processing.TransactionOperations;
import io.mpos.workflow.card.CardRemovalWatcher;
import io.mpos.workflow.magstripe.PaymentWorkflowHelper;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule.ActiveInterface;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule.CancelReason;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.transactions.DefaultTransaction;

import java.util.EnumSet;
import java.util.Locale;

/**
 * Drives card detection for a transaction: shows a prompt for the current state, then hands off to
 * the listener chain. Every path ends in returnSuccess, returnCancel or returnFailure, and each
 * of these closes the profiler measurement begun in startWorkflow.
 */
public final class ResolveCardWorkflow extends AbstractResolveCardWorkflow {

    private Profiler profiler = Profiler.getInstance();
    /**
     * Read by the listeners whenever they start detection or get a cancel, so changing it mid-flow
     * affects the next detection call.
     */
    boolean contactlessUpgrade;

    public ResolveCardWorkflow(TransactionOperations operations,
                               Configuration configuration,
                               final Locale localeToSwitchTo,
                               DefaultTransaction transaction) {

        super(operations, configuration, localeToSwitchTo, transaction);
    }

    /**
     * Does nothing; the detection work runs in startWorkflow.
     */
    @Override
    protected final void internalStart() {
    }

    @Override
    protected final void startWorkflow() {
        profiler.beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_DETECTING_CARD, "detecting card");
        // Reset on every start so a flag set by an earlier run does not carry into a state that
        // offers no upgrade.
        contactlessUpgrade = false;
        ProcessingOptionsContainer processingOptions = getConfiguration().getProcessingOptionsContainer();
        EnumSet<ActiveInterface> possibleInterfaces;

        switch (state) {
            case CARD_NOT_SUPPORTED:
                possibleInterfaces = CardRemovalWatcher.getActiveInterfaces(processingOptions, EnumSet.of(
                        ActiveInterface.MAGSTRIPE,
                        ActiveInterface.ICC,
                        ActiveInterface.NFC));
                // An empty interface set fails at once through returnFailure, which also closes
                // the profiler measurement, instead of showing a prompt no card could satisfy.
                if (possibleInterfaces.isEmpty()) {
                    returnFailure(new DefaultMposError(ErrorType.TRANSACTION_ERROR, "No allowed interface found for the transaction execution."));
                } else {
                    // Waits for card removal first when the current payment details came from ICC,
                    // so a chip card still inserted is taken out before the next attempt.
                    promptForCard(isIccSource(), LocalizationPrompt.CARD_NOT_SUPPORTED_ICC_MAGSTRIPE, possibleInterfaces);
                }
                break;
            case WAITING_FOR_CARD:
                possibleInterfaces = CardRemovalWatcher.getActiveInterfaces(processingOptions, EnumSet.of(
                        ActiveInterface.MAGSTRIPE,
                        ActiveInterface.ICC,
                        ActiveInterface.NFC));
                if (possibleInterfaces.isEmpty()) {
                    returnFailure(new DefaultMposError(ErrorType.TRANSACTION_ERROR, "No allowed interface found for the transaction execution."));
                } else {
                    // contactlessUpgrade is false here, so choosePrompt never yields the
                    // NFC-activation prompt in this branch; MAGSTRIPE plus ICC gives
                    // INSERT_OR_SWIPE_CARD.
                    promptForCard(false, choosePrompt(possibleInterfaces, contactlessUpgrade), possibleInterfaces);
                }
                break;
            case WAITING_FOR_CARD_ICC_ONLY:
                possibleInterfaces = CardRemovalWatcher.getActiveInterfaces(processingOptions, EnumSet.of(
                        ActiveInterface.ICC));
                if (possibleInterfaces.isEmpty()) {
                    returnFailure(new DefaultMposError(ErrorType.TRANSACTION_ERROR, "No allowed interface found for the transaction execution."));
                } else {
                    promptForCard(false, LocalizationPrompt.INSERT_CARD, possibleInterfaces);
                }
                break;
            case WAITING_FOR_CARD_ALLOW_CONTACTLESS_UPGRADE:
                possibleInterfaces = CardRemovalWatcher.getActiveInterfaces(processingOptions, EnumSet.of(
                        ActiveInterface.MAGSTRIPE,
                        ActiveInterface.ICC));
                if (possibleInterfaces.isEmpty()) {
                    returnFailure(new DefaultMposError(ErrorType.TRANSACTION_ERROR, "No allowed interface found for the transaction execution."));
                } else {
                    // Set before promptForCard so the listeners created afterwards pass true to
                    // detectCardOnInterface and treat a USER_OPTED_OUT cancel as an upgrade.
                    contactlessUpgrade = true;
                    promptForCard(false, LocalizationPrompt.INSERT_OR_SWIPE_CARD_ACTIVATE_NFC, possibleInterfaces);
                }
                break;
            case INSERT_REQUIRED:
                possibleInterfaces = CardRemovalWatcher.getActiveInterfaces(processingOptions, EnumSet.of(
                        ActiveInterface.ICC));
                // Unlike the other branches, this one displays through InsertCardListener, whose
                // failure path still starts detection on the ICC-only set.
                PaymentWorkflowHelper.displayPrompt(transaction.getAccessory(), new InsertCardListener(this, false, possibleInterfaces),
                        LocalizationPrompt.INSERT_CARD, createAmountString());
                break;
            // The two fallback states share the swipe-only prompt. Only REQUIRES_INDICATOR makes
            // CardDetectionListener tag a later swipe as MAGNETIC_STRIPE_FALLBACK.
            case MAGSTRIPE_FALLBACK_ALLOWED_REQUIRES_INDICATOR:
            case MAGSTRIPE_FALLBACK_ALLOWED_WITHOUT_FALLBACK_INDICATOR:
                possibleInterfaces = CardRemovalWatcher.getActiveInterfaces(processingOptions, EnumSet.of(
                        ActiveInterface.MAGSTRIPE));
                promptForCard(isIccSource(), LocalizationPrompt.SWIPE_CARD, possibleInterfaces);
                break;
            default:
                break;
        }
    }

    /**
     * Returns true only when payment details exist and their source is ICC; null details and every
     * other listed source give false.
     */
    private boolean isIccSource() {
        if (transaction.getPaymentDetails() == null) {
            return false;
        }
        switch (transaction.getPaymentDetails().getSource()) {
            case ICC:
                return true;
            case MAGNETIC_STRIPE:
            case MAGNETIC_STRIPE_FALLBACK:
            case NFC_ICC:
            case NFC_MAGSTRIPE:
                return false;
            default:
                return false;
        }
    }

    /**
     * Every prompt shown through here is paired with a CardPromptListener that carries the
     * interface set and the waitForRemoval choice forward; the amount string is displayed with the
     * prompt.
     */
    final void promptForCard(final boolean waitForRemoval, final LocalizationPrompt prompt, EnumSet<ActiveInterface> possibleInterfaces) {
        Log.t("DefaultResolveCardWorkflow", "displayCardPromptAndWaitForCardRemovalAfterwards");
        PaymentWorkflowHelper.displayPrompt(transaction.getAccessory(),
                new CardPromptListener(this, waitForRemoval, possibleInterfaces),
                prompt, createAmountString());
    }

    /**
     * Each return method ends the measurement before calling super, so the timing covers card
     * detection only and not the work super starts.
     */
    @Override
    protected final void returnSuccess(DefaultPaymentDetails paymentDetails) {
        profiler.endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_DETECTING_CARD, "got card information, now starting appropriate workflow");
        super.returnSuccess(paymentDetails);
    }

    @Override
    protected final void returnCancel(CancelReason reason) {
        // reason must be non-null, since name() is called on it for the message.
        profiler.endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_DETECTING_CARD, "cancel detecting card for reason " +reason.name());
        super.returnCancel(reason);
    }

    @Override
    protected final void returnFailure(MposError error) {
        profiler.endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_DETECTING_CARD, error.toString());
        super.returnFailure(error);
    }

    /**
     * Only MAGSTRIPE and ICC decide the prompt; NFC is ignored. For example, {MAGSTRIPE, ICC, NFC}
     * with the upgrade flag false gives INSERT_OR_SWIPE_CARD, {ICC, NFC} gives INSERT_CARD, and
     * {NFC} alone gives NONE.
     */
    static LocalizationPrompt choosePrompt(EnumSet<ActiveInterface> possibleInterfaces, boolean contactlessUpgrade) {
        LocalizationPrompt prompt;
        if (possibleInterfaces.contains(ActiveInterface.MAGSTRIPE) && possibleInterfaces.contains(ActiveInterface.ICC)) {
            if (contactlessUpgrade) {
                prompt = LocalizationPrompt.INSERT_OR_SWIPE_CARD_ACTIVATE_NFC;
            } else {
                prompt = LocalizationPrompt.INSERT_OR_SWIPE_CARD;
            }
        } else if (possibleInterfaces.contains(ActiveInterface.MAGSTRIPE)) {
            prompt = LocalizationPrompt.SWIPE_CARD;
        } else if (possibleInterfaces.contains(ActiveInterface.ICC)) {
            prompt = LocalizationPrompt.INSERT_CARD;
        } else {
            prompt = LocalizationPrompt.NONE;
        }
        return prompt;
    }
}
