/*
 * Receives the processor's answer in the finalize step and merges it into the fragment's
 * transaction. APPROVED, ACCEPTED and DECLINED lead to a COMPLETED_WITH_STATUS display with the
 * status code and the refund flag, which FinalizeCompletionListener then reports on. Any other
 * status ends as a SERVER_INVALID_RESPONSE failure.
 */
package io.mpos.transactions.workflow;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.internal.processing.callback.TransactionResultCallback;
import io.mpos.workflow.magstripe.PaymentWorkflowHelper;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.transactions.Transaction;

final class FinalizeTransactionCallback implements TransactionResultCallback {

    private FinalizeTransactionFragment mmFragment;

    FinalizeTransactionCallback(FinalizeTransactionFragment fragment) {
        this.mmFragment = fragment;
    }

    @Override
    public final void success(Transaction transaction) {
        mmFragment.transaction.mergeWithTransaction(transaction);
        // The switch reads the status of the returned transaction rather than the merged one.
        switch (transaction.getStatus()) {
            case APPROVED:
            case ACCEPTED:
            case DECLINED:
                // With state NOT_SET the display is skipped, so neither approved nor declined is
                // reported.
                if (mmFragment.state != WorkflowFlags.NOT_SET) {
                    PaymentWorkflowHelper.displayStatusCode(mmFragment.transaction.getAccessory(), new FinalizeCompletionListener(mmFragment), LocalizationPrompt.COMPLETED_WITH_STATUS, mmFragment.transaction.getStatusDetails().getCode(), mmFragment.transaction.getType().isRefund());
                }
                break;

            default:
                mmFragment.notifyFailure(new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE));
        }
    }

    @Override
    public final void failure(Transaction transaction, MposError error) {
        // Merged before the failure is reported, so the fragment's transaction holds what the
        // server returned.
        mmFragment.transaction.mergeWithTransaction(transaction);
        mmFragment.notifyFailure(error);
    }

}
