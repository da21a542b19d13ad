/*
 * Waits for a card to be pulled from a payment accessory, sharing one removal detection among all
 * callers that ask while it is pending, and filters requested card interfaces against the allowed
 * payment sources. The listener list and the pending flag are shared state: the first waiting
 * caller starts detectCardRemoval, later callers only join the list, and a success or failure
 * callback notifies everyone queued and resets both. A cancel callback leaves the flag and list as
 * they are.
 */
package io.mpos.workflow.card;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.internal.abort.ProcessingOptionsContainer;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.CardProcessingRemoveCardListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessCancelFailureListener;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class CardRemovalWatcher {

    private PaymentAccessory paymentAccessory;

    public CardRemovalWatcher(PaymentAccessory paymentAccessory) {
        this.paymentAccessory = paymentAccessory;
    }

    /**
     * True from starting a detection until its success or failure callback; a cancel leaves it
     * set.
     */
    private boolean cardRemovalPending;

    /**
     * Listeners waiting on the current detection; emptied after success or failure.
     */
    private List<GenericOperationSuccessCancelFailureListener<Accessory, Void>> listeners = new ArrayList<>();

    /**
     * With no accessory or no card present, the listener succeeds at once and is never stored.
     * Otherwise it is queued, and a detection starts only if none is pending: three calls before
     * removal give one detection and three onOperationSuccess calls.
     */
    public final void waitForCardRemoval(final GenericOperationSuccessCancelFailureListener<Accessory, Void> theListener,
                                         boolean includeSwipeWorkaround) {
        if (paymentAccessory != null && paymentAccessory.isCardPresent()) {
            // the detection is only started if card removal is not already pending
            listeners.add(theListener);
            if (!cardRemovalPending) {
                cardRemovalPending = true;
                paymentAccessory.getCardProcessingModule().detectCardRemoval(new CardProcessingRemoveCardListener() {
                    @Override
                    public final void success(PaymentAccessory paymentAccessory) {
                        // Cleared before notifying, so the next call with a card present starts a
                        // new detection.
                        cardRemovalPending = false;
                        for (GenericOperationSuccessCancelFailureListener<Accessory, Void> listener : listeners) {
                            listener.onOperationSuccess(paymentAccessory, null);
                        }
                        listeners.clear();
                    }

                    @Override
                    public final void cancel(PaymentAccessory paymentAccessory, AbstractCardProcessingModule.CancelReason cancelReason) {
                        //Workaround: a cancellation never stops waiting for card removal.
                        boolean stopWaitingForRemoval = true;
                        if (!stopWaitingForRemoval) {
                            cardRemovalPending = false;
                            for (GenericOperationSuccessCancelFailureListener<Accessory, Void> listener : listeners) {
                                listener.onOperationCancel(paymentAccessory);
                            }
                            listeners.clear();
                        }
                    }

                    @Override
                    public final void failure(PaymentAccessory paymentAccessory, MposError error) {
                        // Every queued listener gets the same error, then the queue is emptied.
                        cardRemovalPending = false;
                        for (GenericOperationSuccessCancelFailureListener<Accessory, Void> listener : listeners) {
                            listener.onOperationFailure(paymentAccessory, error);
                        }
                        listeners.clear();
                    }
                });
            }
        } else {
            theListener.onOperationSuccess(paymentAccessory, null);
        }
    }

    /**
     * Keeps a requested interface only if a matching source is allowed: ICC needs ICC, NFC needs
     * NFC_MAGSTRIPE or NFC_ICC, MAGSTRIPE needs MAGNETIC_STRIPE or MAGNETIC_STRIPE_FALLBACK. For
     * example, {ICC, NFC} with only NFC_ICC allowed gives {NFC}. A value without a case is never
     * added, and an empty input gives an empty set.
     */
    public static EnumSet<AbstractCardProcessingModule.ActiveInterface> getActiveInterfaces(ProcessingOptionsContainer processingOptions,
                                                                                            EnumSet<AbstractCardProcessingModule.ActiveInterface> activeInterfaces){
        EnumSet<AbstractCardProcessingModule.ActiveInterface> allowedActiveInterfaces = EnumSet.noneOf(AbstractCardProcessingModule.ActiveInterface.class);
        for (AbstractCardProcessingModule.ActiveInterface activeInterface: activeInterfaces) {
            switch (activeInterface) {
                case ICC:
                    if (processingOptions.isSourceAllowed(PaymentDetailsSource.ICC)) {
                        allowedActiveInterfaces.add(AbstractCardProcessingModule.ActiveInterface.ICC);
                    }
                    break;
                case NFC:
                    if (processingOptions.isSourceAllowed(PaymentDetailsSource.NFC_MAGSTRIPE) ||
                            processingOptions.isSourceAllowed(PaymentDetailsSource.NFC_ICC)) {
                        allowedActiveInterfaces.add(AbstractCardProcessingModule.ActiveInterface.NFC);
                    }
                    break;
                case MAGSTRIPE:
                    if (processingOptions.isSourceAllowed(PaymentDetailsSource.MAGNETIC_STRIPE) ||
                            processingOptions.isSourceAllowed(PaymentDetailsSource.MAGNETIC_STRIPE_FALLBACK)) {
                        allowedActiveInterfaces.add(AbstractCardProcessingModule.ActiveInterface.MAGSTRIPE);
                    }
                    break;
            }
        }
        return allowedActiveInterfaces;
    }
}
