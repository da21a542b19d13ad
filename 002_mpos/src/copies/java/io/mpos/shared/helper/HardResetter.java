/*
 * Tears down accessories on a best-effort basis: outcomes are ignored through empty listeners and
 * any exception is only logged as a warning. One method only disconnects. The other first aborts
 * transactions running on payment accessories, pauses, then disconnects every given accessory.
 */
package io.mpos.shared.helper;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.AbstractAccessory;
import io.mpos.shared.accessories.modules.listener.CardProcessingAbortTransactionListener;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.provider.ResourceHandler;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;

import java.util.Set;

public final class HardResetter {

    private static final String TAG = "HardResetter";

    public static void cancelConnectingToAccessories(Set<Accessory> accessories) {
        try {
            // Accessories that are not AbstractAccessory instances are skipped; an exception ends
            // the loop, so accessories after it are not disconnected.
            for (Accessory accessory : accessories) {
                if (accessory instanceof AbstractAccessory) {
                    // disconnect, ignoring the outcome
                    ((AbstractAccessory) accessory).disconnect(new SuccessFailureListener() {
                        @Override
                        public void onSuccess(Object object) {
                        }

                        @Override
                        public void onFailure(MposError error) {
                        }
                    });
                }
            }
        } catch (Exception ex) {
            Log.w(TAG, "Exception while hard resetting: cancelConnectingToAccessories", ex);
        }
    }

    /**
     * A null resource handler or set throws NullPointerException, which is caught and logged, so
     * nothing is disconnected.
     */
    public static void resetAndDisconnectAccessories(ResourceHandler ownerResourceHandler, Set<Accessory> accessories) {
        try {
            // Aborting and the 100 ms pause happen only while the resource handler reports an
            // ongoing transaction; otherwise disconnecting starts at once.
            if(ownerResourceHandler.isAnyTransactionOngoing()) {
                for (Accessory accessory : accessories) {
                    if (accessory instanceof PaymentAccessory) {
                        // The transaction found for the accessory is cast to DefaultTransaction,
                        // and accessories with none are left alone.
                        DefaultTransaction runningTransaction = (DefaultTransaction) ownerResourceHandler
                                .getTransactionRunningOnAccessory(accessory);

                        // abort a transaction running on the accessory, ignoring the outcome
                        if (runningTransaction != null) {
                            ((PaymentAccessory) accessory).getCardProcessingModule().abortTransaction(runningTransaction, new CardProcessingAbortTransactionListener() {
                                @Override
                                public void success(PaymentAccessory paymentAccessory, Transaction transaction) {
                                }

                                @Override
                                public void failure(PaymentAccessory paymentAccessory, Transaction transaction, MposError error) {
                                }
                            });
                        }
                    }
                }
                // wait briefly before disconnecting
                Thread.sleep(100);
            }

            // Unlike cancelConnectingToAccessories, every accessory here is cast to
            // AbstractAccessory. A ClassCastException, like an InterruptedException from the
            // pause, is caught below and stops the remaining disconnects.
            for (Accessory accessory : accessories) {
                // disconnect, ignoring the outcome
                ((AbstractAccessory) accessory).disconnect(new SuccessFailureListener() {
                    @Override
                    public void onSuccess(Object object) {
                    }

                    @Override
                    public void onFailure(MposError error) {
                    }
                });
            }
        } catch (Exception ex) {
            Log.w(TAG, "Exception while hard resetting: resetAndDisconnectAccessories", ex);
        }

    }
}
