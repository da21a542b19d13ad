package io.mpos.shared.accessories.modules.listener;

import io.mpos.errors.MposError;

/**
 * Listener for an operation that succeeds or fails.
 *
 * @param <O> Operation -&gt; What currently is going on (e.g. initializing etc)
 * @param <D> Data -&gt; e.g. the accessory, the serial, the interface etc.
 */
public interface GenericOperationSuccessFailureListener<O, D> extends GenericOperationSuccessListener<O, D> {

    /**
     * Called when the operation failed.
     *
     * @param pOperation e.g. initializing, etc.
     * @param pError the reason of the failure
     */
    public void onOperationFailure(O pOperation, MposError pError);

}
