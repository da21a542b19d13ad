/*
 * Three independent callbacks, one each for transaction state, accessory state and display text.
 * DefaultProviderComponentListener gives all three empty bodies.
 */
package io.mpos.provider.listener;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryState;
import io.mpos.accessories.displayupdate.DisplayUpdateSupport;
import io.mpos.accessories.displayupdate.DisplayUpdateType;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionState;

/**
 * Callbacks for state changes of transactions and accessories, and for what an accessory
 * displays.
 */
public interface ProviderComponentListener extends MposListener {
    /**
     * Passes the transaction together with its new state and an abortable flag.
     */
    void onTransactionStateChange(Transaction transaction, TransactionState state, boolean abortable);
    void onAccessoryStateChange(Accessory accessory, AccessoryState state);
    /**
     * The display text arrives as a string array together with its DisplayUpdateType and
     * DisplayUpdateSupport.
     */
    void onDisplayUpdate(String[] lines, DisplayUpdateType displayUpdateType, DisplayUpdateSupport displayUpdateSupport);
}
