package io.mpos.shared.accessories.modules.listener;

/**
 * Listener for an operation that succeeds, is canceled, is bypassed or fails.
 *
 * @param <O> Operation -&gt; What currently is going on (e.g. initializing etc)
 * @param <D> Data -&gt; e.g. the accessory, the serial, the interface etc.
 */
public interface GenericOperationSuccessCancelBypassFailureListener<O, D> extends GenericOperationSuccessCancelFailureListener<O, D> {

    /**
     * Called when the operation was bypassed (e.g. the PIN entry was skipped).
     *
     * @param pOperation e.g. initializing, etc.
     */
    public void onOperationBypass(O pOperation);

}
