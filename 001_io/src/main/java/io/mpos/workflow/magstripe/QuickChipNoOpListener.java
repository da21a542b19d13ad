/*
 * Empty display callback that ignores both results and does not keep the workflow argument.
 * QuickChipRemovalListener's prompt updates therefore cannot change the transaction.
 */
package io.mpos.workflow.magstripe;

import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;

/* package */ final class QuickChipNoOpListener implements GenericOperationSuccessFailureListener {

    /* package */ QuickChipNoOpListener(QuickChipIccWorkflow workflow) {

    }

    @Override
    public void onOperationSuccess(Object identifier, Object data) {

    }

    @Override
    public void onOperationFailure(Object identifier, MposError mposError) {

    }
}
