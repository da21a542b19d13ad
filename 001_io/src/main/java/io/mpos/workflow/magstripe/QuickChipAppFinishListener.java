/*
 * Ends the transaction with an error when continuing after application selection fails. A success
 * report needs no action from this listener.
 */
package io.mpos.workflow.magstripe;

import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;

/* package */ final class QuickChipAppFinishListener implements GenericOperationSuccessFailureListener {

    private QuickChipIccWorkflow workflow;

    /* package */ QuickChipAppFinishListener(QuickChipIccWorkflow workflow) {
        this.workflow = workflow;
    }

    @Override
    public void onOperationFailure(Object object, MposError mposError) {
        workflow.errorTransaction();
    }

    /**
     * Left empty, so a successful continuation takes no step here.
     */
    @Override
    public void onOperationSuccess(Object object, Object o) {

    }
}
