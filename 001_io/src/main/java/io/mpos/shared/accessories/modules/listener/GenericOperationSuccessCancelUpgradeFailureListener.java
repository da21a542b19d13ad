package io.mpos.shared.accessories.modules.listener;

/**
 * Extended Listener interface for Accessories which support updates.
 *
 * @param <O> Operation -&gt; What currently is going on (e.g. initializing etc)
 * @param <D> Data -&gt; e.g. the accessory, the serial, the interface etc.
 */
public interface GenericOperationSuccessCancelUpgradeFailureListener<O, D> extends GenericOperationSuccessCancelFailureListener<O,D> {

    /**
     * Called while an accessory is being updated.
     *
     * @param pOperation e.g. initializing, etc.
     * @param pProgressPercentage the progress of the update
     */
    public void onOperationUpgrade(O pOperation, int pProgressPercentage);

}
