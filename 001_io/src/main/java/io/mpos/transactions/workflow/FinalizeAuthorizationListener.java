/*
 * Reacts to the prompt shown by FinalizeTransactionFragment. When the prompt is shown, it calls
 * the processor's refundTransaction with the fragment's locale and a FinalizeTransactionCallback.
 * When the prompt fails, it ends the fragment with that error.
 */
package io.mpos.transactions.workflow;

import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;

final class FinalizeAuthorizationListener implements GenericOperationSuccessFailureListener {

    private FinalizeTransactionFragment mmFragment;

    FinalizeAuthorizationListener(FinalizeTransactionFragment fragment) {
        this.mmFragment = fragment;
    }

    @Override
    public final void onOperationFailure(Object result, MposError error) {
        mmFragment.notifyFailure(error);
    }

    @Override
    public final void onOperationSuccess(Object result, Object dependentObject) {
        // When state is NOT_SET, the finalize call is never made.
        if (mmFragment.state != WorkflowFlags.NOT_SET) {
            mmFragment.getTransactionProcessor().refundTransaction(mmFragment.transaction, mmFragment.getLocale(), new FinalizeTransactionCallback(mmFragment));
        }
    }

}
