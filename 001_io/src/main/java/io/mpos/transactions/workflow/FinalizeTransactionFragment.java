/*
 * Drives the finalize step. It marks the transaction AWAITING_COMPLETION and shows a prompt, after
 * which FinalizeAuthorizationListener makes the processor call. FinalizeTransactionCallback then
 * displays the returned status, and FinalizeCompletionListener reports approved or declined. The
 * three notify overrides close the finalize measurement begun in execute before handing off to the
 * inherited handling.
 */
package io.mpos.transactions.workflow;

import io.mpos.errors.MposError;
import io.mpos.workflow.callbacks.TransactionCallbacks;
import io.mpos.workflow.magstripe.PaymentWorkflow;
import io.mpos.workflow.magstripe.PaymentWorkflowHelper;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.TransactionState;

public final class FinalizeTransactionFragment extends AbstractPaymentWorkflow {

    public FinalizeTransactionFragment(DefaultTransaction transaction, PaymentWorkflow listener, TransactionCallbacks callbacks) {
        super(transaction, listener, callbacks);
    }

    @Override
    public final void execute() {
        // Begun even when state is NOT_SET. Only the notifyApproved, notifyDeclined and
        // notifyFailure overrides below end it.
        getProfiler().beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_FINALIZE, "starting finalizing fragment for transaction");

        if (state != WorkflowFlags.NOT_SET) {

            transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);

            // The remove-card prompt is shown only when quick chip applies and a card is still
            // present. Otherwise COMPLETING_TRANSACTION is shown, for refunds too.
            boolean hasChip = hasQuickChip() && transaction.getAccessory().isCardPresent();
            PaymentWorkflowHelper.displayPrompt(transaction.getAccessory(), new FinalizeAuthorizationListener(this), hasChip ? LocalizationPrompt.REMOVE_CARD_WITH_PROCESSING : LocalizationPrompt.COMPLETING_TRANSACTION);
        }
    }

    @Override
    public final void notifyApproved() {
        getProfiler().endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_FINALIZE, "transaction finalized and approved");
        super.notifyApproved();
    }

    @Override
    public final void notifyDeclined() {
        getProfiler().endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_FINALIZE, "transaction finalized and declined");
        super.notifyDeclined();
    }

    @Override
    protected final void notifyFailure(MposError error) {
        getProfiler().endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_FINALIZE, error.toString());
        super.notifyFailure(error);
    }

}
