/*
 * Drives the execute step of a payment. It marks the transaction AWAITING_EXECUTION, shows a
 * prompt on the accessory, and hands control to one of three listeners that send the transaction
 * for processing once the prompt is shown. Results return through ExecuteInternalRouteCallback or
 * an external-route callback, which call the notify methods. The profiler measurement begun in
 * execute is ended by the internal-route callback on success, or by notifyFailure and
 * notifyUnableToGoOnline here.
 */
package io.mpos.transactions.workflow;

import io.mpos.errors.MposError;
import io.mpos.workflow.callbacks.TransactionCallbacks;
import io.mpos.workflow.magstripe.PaymentWorkflow;
import io.mpos.workflow.magstripe.PaymentWorkflowHelper;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.TransactionFlags;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionType;

public final class ExecuteTransactionFragment extends AbstractPaymentWorkflow {

    public ExecuteTransactionFragment(DefaultTransaction transaction, PaymentWorkflow listener, TransactionCallbacks callbacks) {
        super(transaction, listener, callbacks);
    }

    @Override
    public final void execute() {

        getProfiler().beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_EXECUTE, "starting execute fragment for transaction");

        // Published before any state check, so listeners see AWAITING_EXECUTION even when no
        // prompt follows.
        transaction.propagateStateChange(TransactionState.AWAITING_EXECUTION);

        // Only the contactless sources NFC_ICC and NFC_MAGSTRIPE take the authorize or complete
        // prompts. Every other source takes the processing prompt in the else branch.
        boolean hasChip = (transaction.getPaymentDetails().getSource() == PaymentDetailsSource.NFC_ICC) || (transaction.getPaymentDetails().getSource() == PaymentDetailsSource.NFC_MAGSTRIPE);

        if (hasChip) {
            // Online approval or any refund shows an AUTHORIZING prompt, and anything else shows a
            // COMPLETING prompt. The two listeners then make the same processing call.
            if(transaction.getFlags().getApprovalType() == TransactionFlags.ApprovalType.ONLINE || transaction.getType() == TransactionType.REFUND) {
                if (state != WorkflowFlags.NOT_SET) {
                    PaymentWorkflowHelper.displayPrompt(transaction.getAccessory(), new ExecuteAuthorizationListener(this), transaction.getType() == TransactionType.REFUND ? LocalizationPrompt.AUTHORIZING_REFUND : LocalizationPrompt.AUTHORIZING_TRANSACTION);
                }
            } else {
                if (state != WorkflowFlags.NOT_SET) {
                    PaymentWorkflowHelper.displayPrompt(transaction.getAccessory(), new ExecuteCompletionListener(this), transaction.getType() == TransactionType.REFUND ? LocalizationPrompt.COMPLETING_REFUND : LocalizationPrompt.COMPLETING_TRANSACTION);
                }
            }
        } else {
            if (state != WorkflowFlags.NOT_SET) {

                // Remove-card wording appears only when the quick chip check passes and a card is
                // still present. For example, a refund in that case shows
                // REMOVE_CARD_WITH_PROCESSING_REFUND, otherwise PROCESSING_REFUND.
                boolean removeCard = hasQuickChip() && transaction.getAccessory().isCardPresent();

                PaymentWorkflowHelper.displayPrompt(transaction.getAccessory(), new ExecuteProcessingListener(this), removeCard ? (transaction.getType() == TransactionType.REFUND ? LocalizationPrompt.REMOVE_CARD_WITH_PROCESSING_REFUND : LocalizationPrompt.REMOVE_CARD_WITH_PROCESSING) : (transaction.getType() == TransactionType.REFUND ? LocalizationPrompt.PROCESSING_REFUND : LocalizationPrompt.PROCESSING_TRANSACTION));
            }
        }

    }

    @Override
    protected final void notifyFailure(MposError error) {
        // Ends the execute measurement before the inherited failure handling, so a failure from
        // any listener or callback closes the timing.
        getProfiler().endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_EXECUTE, error.toString());
        super.notifyFailure(error);
    }

    /**
     * A lost online connection is passed to the workflow listener rather than reported as a
     * failure. The measurement ends even when state is NOT_SET and nothing is reported.
     */
    final void notifyUnableToGoOnline(MposError error) {
        getProfiler().endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_EXECUTE, "returning unable to go online with transaction status '" + transaction.getStatus() + "'");
        if (state == WorkflowFlags.NOT_SET) {
            return;
        }

        if (listener != null) {
            listener.unableToGoOnline(error);
        }
    }

}
