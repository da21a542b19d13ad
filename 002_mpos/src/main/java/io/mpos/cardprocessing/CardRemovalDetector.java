/*
 * Waits until the card is taken out of a payment accessory and reports the outcome to a listener.
 * waitForCardRemoval reports success at once when there is no accessory or no card is present.
 * Otherwise it starts removal detection on the card processing module and sets a pending flag.
 * While the flag is set, further calls only replace the listener until detection ends.
 */
package io.mpos.cardprocessing;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.CardProcessingRemoveCardListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessCancelFailureListener;

public class CardRemovalDetector {

    /**
     * The listener is replaced on every call, even while a removal is pending, so outcomes go to
     * the most recent listener.
     */
    private GenericOperationSuccessCancelFailureListener<Accessory, Void> operationListener;
    /**
     * This stays set from starting detection until success, failure, or a cancel that is not
     * ignored.
     */
    private boolean removalPending;
    private PaymentAccessory paymentAccessory;

    public CardRemovalDetector(PaymentAccessory paymentAccessory) {
        this.paymentAccessory = paymentAccessory;
    }

    public void waitForCardRemoval(GenericOperationSuccessCancelFailureListener<Accessory, Void> operationListener, boolean ignoreCancel) {
        this.operationListener = operationListener;

        // A detection in progress is not restarted; the listener just stored above receives its
        // outcome.
        if (removalPending) {
            return;
        } else {
            if (paymentAccessory != null && paymentAccessory.isCardPresent()) {
                removalPending = true;
                paymentAccessory.getCardProcessingModule().detectCardRemoval(new CardProcessingRemoveCardListener() {
                    @Override
                    public void success(PaymentAccessory paymentAccessory) {
                        // The flag is cleared before notifying, so the listener can call
                        // waitForCardRemoval again and start a fresh detection.
                        removalPending = false;
                        if (CardRemovalDetector.this.operationListener != null) {
                            CardRemovalDetector.this.operationListener.onOperationSuccess(paymentAccessory, null);
                        }
                    }

                    @Override
                    public void cancel(PaymentAccessory paymentAccessory, AbstractCardProcessingModule.CancelReason cancelReason) {
                        // With ignoreCancel true, a cancel reports nothing and keeps
                        // removalPending set, so later calls return early.
                        if (!ignoreCancel) {
                            removalPending = false;
                            CardRemovalDetector.this.operationListener.onOperationCancel(paymentAccessory);
                        }

					/*
                     *  Otherwise the removal stays pending, so a listener set by a later call
					 * is notified once the card has been removed.
					 */
                    }

                    @Override
                    public void failure(PaymentAccessory paymentAccessory, MposError mposError) {
                        removalPending = false;
                        CardRemovalDetector.this.operationListener.onOperationFailure(paymentAccessory, mposError);
                    }
                });

            } else {
                // A missing accessory or an absent card counts as already removed, and the
                // accessory passed to the listener may be null.
                operationListener.onOperationSuccess(paymentAccessory, null);
            }
        }
    }
}
