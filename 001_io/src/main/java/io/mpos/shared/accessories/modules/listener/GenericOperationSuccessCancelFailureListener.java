package io.mpos.shared.accessories.modules.listener;

/**
 * Listener for an operation that succeeds, is canceled or fails.
 *
 * @param <O> Operation -&gt; What currently is going on (e.g. initializing etc)
 * @param <D> Data -&gt; e.g. the accessory, the serial, the interface etc.
 */
public interface GenericOperationSuccessCancelFailureListener<O, D> extends GenericOperationSuccessFailureListener<O, D> {

    /**
     * Called when the operation was canceled.
     *
     * @param pOperation e.g. initializing, etc.
     */
    public void onOperationCancel(O pOperation);

}
