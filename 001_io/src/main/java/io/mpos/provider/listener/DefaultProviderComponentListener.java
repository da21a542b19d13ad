/*
 * Adapter with empty bodies for all three ProviderComponentListener callbacks, so a subclass
 * overrides only the events it needs and the rest are dropped.
 */
package io.mpos.provider.listener;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryState;
import io.mpos.accessories.displayupdate.DisplayUpdateSupport;
import io.mpos.accessories.displayupdate.DisplayUpdateType;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionState;

/**
 * A {@link ProviderComponentListener} that ignores every event; subclasses override the ones they
 * need.
 */
public class DefaultProviderComponentListener implements ProviderComponentListener {

    /**
     * The transaction, its new state and the abortable flag are discarded unless a subclass
     * overrides this.
     */
    @Override
    public void onTransactionStateChange(Transaction transaction, TransactionState state, boolean abortable) {
    }

    @Override
    public void onAccessoryStateChange(Accessory accessory, AccessoryState state) {
    }

    /**
     * The display lines and their type and support values are discarded here.
     */
    @Override
    public void onDisplayUpdate(String[] lines, DisplayUpdateType displayUpdateType, DisplayUpdateSupport displayUpdateSupport) {
    }
}
