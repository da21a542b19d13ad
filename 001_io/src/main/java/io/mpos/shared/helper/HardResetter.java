/*
 * Tears accessories down on a best-effort basis: one method disconnects each AbstractAccessory,
 * the other first asks each payment accessory's card processing module to abort the transaction
 * the resource handler reports on it, waits briefly, then disconnects every accessory. Completion
 * callbacks are empty, so results are neither awaited nor reported. Any exception thrown while
 * starting these calls is logged as a warning and swallowed, which also leaves the remaining
 * accessories of that loop untouched.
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

    public static void cancelConnectingToAccessories(Set<Accessory> allAccessories) {
        try {
            for (Accessory accessory : allAccessories) {
                // Accessories that are not an AbstractAccessory are skipped.
                if (accessory instanceof AbstractAccessory) {
                    AbstractAccessory abstractAccessory = (AbstractAccessory) accessory;
                    abstractAccessory.disconnect(new SuccessFailureListener() {
                        @Override
                        public void onSuccess(Object result) {
                            // nothing to do
                        }

                        @Override
                        public void onFailure(MposError error) {
                            // nothing to do
                        }
                    });
                }
            }
        } catch (Exception e){
            Log.w(TAG, "Exception while hard resetting: cancelConnectingToAccessories", e);
        }
    }

    public static void resetAndDisconnectAccessories(ResourceHandler resourceHandler, Set<Accessory> allAccessories) {
        try {
            // Aborts are requested only while the handler reports an ongoing transaction;
            // otherwise the method goes straight to disconnecting.
            if (resourceHandler.isAnyTransactionOngoing()) {
                for (Accessory acc : allAccessories) {

                    if (acc instanceof PaymentAccessory) {
                        // Assumes the running transaction is a DefaultTransaction; another type
                        // throws ClassCastException, which the outer catch logs, ending the whole
                        // reset at that point.
                        DefaultTransaction transaction = (DefaultTransaction) resourceHandler.getTransactionRunningOnAccessory(acc);

                        if (transaction != null) {
                            ((PaymentAccessory) acc).getCardProcessingModule().abortTransaction(transaction, new CardProcessingAbortTransactionListener() {
                                @Override
                                public void success(PaymentAccessory paymentAccessory, Transaction abortedTransaction) {
                                    //--nothing to do
                                }

                                @Override
                                public void failure(PaymentAccessory paymentAccessory, Transaction failedTx, MposError error) {
                                    //--nothing to do
                                }
                            });
                        }
                    }
                }
                // Waits 100 ms on the calling thread after the abort requests are issued and
                // before disconnecting; the aborts' own results are not awaited.
                Thread.sleep(100);
            }

            for (Accessory accessory : allAccessories) {
                // This loop casts without an instanceof check, so a set holding any other
                // Accessory type stops at that element and the rest stay connected.
                AbstractAccessory abstractAccessory = (AbstractAccessory) accessory;
                abstractAccessory.disconnect(new SuccessFailureListener() {
                    @Override
                    public void onSuccess(Object result) {
                        // nothing to do
                    }

                    @Override
                    public void onFailure(MposError error) {
                        // nothing to do
                    }
                });
            }
        } catch (Exception e){
            Log.w(TAG, "Exception while hard resetting: resetAndDisconnectAccessories", e);
        }
    }
}
