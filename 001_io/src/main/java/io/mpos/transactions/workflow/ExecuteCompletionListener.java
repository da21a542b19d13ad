/*
 * Follows the completing prompt shown by ExecuteTransactionFragment for contactless payments that
 * are neither online-approved nor refunds. Once that prompt is shown, an EXTERNAL route submits
 * the transaction and any other route processes it locally through ExecuteInternalRouteCallback. A
 * prompt failure ends the fragment with the error.
 */
package io.mpos.transactions.workflow;

import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.transactions.TransactionExecuteRoute;

final class ExecuteCompletionListener implements GenericOperationSuccessFailureListener {

    private ExecuteTransactionFragment mmFragment;

    ExecuteCompletionListener(ExecuteTransactionFragment fragment) {
        this.mmFragment = fragment;
    }

    @Override
    public final void onOperationFailure(Object result, MposError error) {
        mmFragment.notifyFailure(error);
    }

    @Override
    public final void onOperationSuccess(Object result, Object dependentObject) {
        // With state NOT_SET the processor is never called, so no result callback will report back
        // for this fragment.
        if (mmFragment.state != WorkflowFlags.NOT_SET) {
            if (mmFragment.transaction.getExecuteRoute() == TransactionExecuteRoute.EXTERNAL) {
                if (mmFragment.state != WorkflowFlags.NOT_SET) {
                    mmFragment.getTransactionProcessor().submitTransaction(mmFragment.transaction, new ExecuteExternalRouteCallback(mmFragment));
                }
            } else {
                mmFragment.getTransactionProcessor().processTransaction(mmFragment.transaction, mmFragment.getLocale(), new ExecuteInternalRouteCallback(mmFragment));
            }
        }
    }
}
