/*
 * Runs after the final status code has been displayed and reports the result of
 * FinalizeTransactionFragment. Success and failure of the display are handled the same way. The
 * idle screen is updated first, then a DECLINED status is reported as declined and any other
 * status as approved. A display failure therefore never changes the reported result.
 */
package io.mpos.transactions.workflow;

import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.transactions.TransactionStatus;

final class FinalizeCompletionListener implements GenericOperationSuccessFailureListener {

    private FinalizeTransactionFragment mmFragment;

    FinalizeCompletionListener(FinalizeTransactionFragment fragment) {
        this.mmFragment = fragment;
    }

    @Override
    public final void onOperationFailure(Object result, MposError error) {
        mmFragment.updateIdleScreen();
        if (mmFragment.transaction.getStatus() == TransactionStatus.DECLINED) {
            mmFragment.notifyDeclined();
        } else {
            mmFragment.notifyApproved();
        }
    }

    @Override
    public final void onOperationSuccess(Object result, Object dependentObject) {
        mmFragment.updateIdleScreen();
        if (mmFragment.transaction.getStatus() == TransactionStatus.DECLINED) {
            mmFragment.notifyDeclined();
        } else {
            mmFragment.notifyApproved();
        }
    }

}
