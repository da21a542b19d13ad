package io.mpos.shared.accessories.modules.listener;

/**
 * Listener for an operation that only reports its success.
 *
 * @param <O> Operation -&gt; What currently is going on (e.g. initializing etc)
 * @param <D> Data -&gt; e.g. the accessory, the serial, the interface etc.
 */
public interface GenericOperationSuccessListener<O, D> {

    /**
     * Called when the operation succeeded.
     *
     * @param pOperation e.g. initializing, etc.
     * @param pData the result of the operation
     */
    public void onOperationSuccess(O pOperation, D pData);

}
