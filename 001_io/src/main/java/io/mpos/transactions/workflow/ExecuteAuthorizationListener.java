/*
 * Waits until ExecuteTransactionFragment has shown its authorizing prompt, then sends the
 * transaction for processing on the route the transaction names. An EXTERNAL route submits it with
 * an external-route callback. Any other route processes it locally with the fragment's locale and
 * an ExecuteInternalRouteCallback. If the prompt fails, the fragment ends with that error.
 */
package io.mpos.transactions.workflow;

import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.transactions.TransactionExecuteRoute;

final class ExecuteAuthorizationListener implements GenericOperationSuccessFailureListener {

    private ExecuteTransactionFragment mmFragment;

    ExecuteAuthorizationListener(ExecuteTransactionFragment mmFragment) {
        this.mmFragment = mmFragment;
    }

    @Override
    public final void onOperationFailure(Object result, MposError error) {
        mmFragment.notifyFailure(error);
    }

    @Override
    public final void onOperationSuccess(Object result, Object dependentObject) {
        // Nothing is sent to the processor while the fragment's state is NOT_SET. The prompt still
        // counts as finished, but no outcome follows.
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
