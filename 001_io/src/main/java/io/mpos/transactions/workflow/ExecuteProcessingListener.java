/*
 * Follows the processing prompt that ExecuteTransactionFragment shows for every non-contactless
 * payment. Once that prompt is shown, an EXTERNAL route submits the transaction with an
 * external-route callback. Any other route processes it locally through
 * ExecuteInternalRouteCallback. If the prompt fails, the fragment ends with that error.
 */
package io.mpos.transactions.workflow;

import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.transactions.TransactionExecuteRoute;

final class ExecuteProcessingListener implements GenericOperationSuccessFailureListener {

    private ExecuteTransactionFragment mmFragment;

    ExecuteProcessingListener(ExecuteTransactionFragment fragment) {
        this.mmFragment = fragment;
    }

    @Override
    public final void onOperationFailure(Object result, MposError error) {
        mmFragment.notifyFailure(error);
    }

    @Override
    public final void onOperationSuccess(Object result, Object dependentObject) {
        // The processor is called only while state is not NOT_SET. Otherwise the prompt's success
        // is silently dropped.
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
