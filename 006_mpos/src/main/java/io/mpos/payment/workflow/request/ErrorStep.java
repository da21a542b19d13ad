/*
 * Finishes a transaction that ended in error. It shows the generic error prompt, sends the
 * completion to the transaction service, and when the merged status is ERROR or DECLINED shows the
 * completed-with-status prompt, then the idle screen, and reports success. Any other status after
 * completion fails with SERVER_INVALID_RESPONSE. Each stage stops silently once the step is in
 * ABORT, and the ERROR measurement begun in execute ends in onSuccess or onFailure with a message
 * describing the transaction.
 */
package io.mpos.payment.workflow.request;

import io.mpos.accessories.Accessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.provider.service.callback.CompletionCallback;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.callbacks.TransactionResultAdapter;
import io.mpos.payment.workflow.magstripe.PaymentWorkflowContext;
import io.mpos.workflow.magstripe.PaymentWorkflowHelper;

public class ErrorStep extends AbstractWorkflowStep {

    public ErrorStep(DefaultTransaction transaction, PaymentWorkflowContext context, TransactionResultAdapter listener) {
        super(transaction, context, listener);
    }

    @Override
    public void execute() {
        getProfiler().beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ERROR, "transaction error");

        showErrorPrompt();
    }

    private void showErrorPrompt() {
        if (this.state == WorkflowStepState.ABORT) {
            return;
        }

        PaymentWorkflowHelper.displayPrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener() {
            @Override
            public void onOperationSuccess(Object accessory, Object localizationPrompt) {
                onPromptSuccess((Accessory) accessory, (LocalizationPrompt) localizationPrompt);
            }

            @Override
            public void onOperationFailure(Object accessory, MposError error) {
                onPromptFailure((Accessory) accessory, error);
            }

            public void onPromptSuccess(Accessory accessory, LocalizationPrompt prompt) {
                submitError();
            }

            public void onPromptFailure(Accessory accessory, MposError error) {
                // If the error prompt cannot be shown, the step fails and the completion is never
                // sent.
                onFailure(error);
            }
        }, LocalizationPrompt.GENERIC_ERROR);
    }

    private void submitError() {
        if (this.state == WorkflowStepState.ABORT) {
            return;
        }

        // Unlike AbortStep, AWAITING_COMPLETION is propagated only after the error prompt was
        // displayed.
        this.transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);

        getTransactionProcessor().completeTransaction(this.transaction, getLocale(), new CompletionCallback() {

            @Override
            public void success(Transaction transaction) {
                ErrorStep.this.transaction.mergeWithTransaction(transaction);

                // The merged status decides the outcome: ABORTED or APPROVED, for example, fails
                // the step with SERVER_INVALID_RESPONSE.
                if (ErrorStep.this.transaction.getStatus() != TransactionStatus.ERROR && ErrorStep.this.transaction.getStatus() != TransactionStatus.DECLINED) {
                    onFailure(new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE));

                } else {
                    showCompletedPrompt();

                }
            }

            @Override
            public void failure(Transaction transaction, MposError error) {
                // The returned transaction is not merged here, so the held transaction keeps the
                // status it had before completion.
                onFailure(error);
            }

        });
    }

    private void showCompletedPrompt() {
        if (this.state == WorkflowStepState.ABORT) {
            return;
        }

        PaymentWorkflowHelper.displayPrompt(transaction.getAccessory(),
                new GenericOperationSuccessFailureListener() {
                    @Override
                    public void onOperationSuccess(Object accessory, Object localizationPrompt) {
                        onPromptSuccess((Accessory) accessory, (LocalizationPrompt) localizationPrompt);
                    }

                    @Override
                    public void onOperationFailure(Object accessory, MposError error) {
                        onPromptFailure((Accessory) accessory, error);
                    }

                    public void onPromptSuccess(Accessory accessory, LocalizationPrompt prompt) {
                        showIdleScreen();
                        onSuccess();
                    }

            // Failing to show the final prompt still counts as success: the idle screen is set up
            // and success is reported.
            public void onPromptFailure(Accessory accessory, MposError error) {
                onPromptSuccess(accessory, null);
            }
        }, LocalizationPrompt.COMPLETED_WITH_STATUS, transaction.getStatusDetails().getCode(),
                transaction.getType(), transaction.getWorkflow());
    }

    @Override
    protected void onSuccess() {
        getProfiler().endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ERROR, getProfiler().createTransactionMessage("transaction processing finished", this.transaction));

        super.onSuccess();
    }

    @Override
    protected void onFailure(MposError error) {
        // The message carries both the error and the transaction.
        getProfiler().endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_ERROR, getProfiler().createTransactionMessage("transaction processing finished", error, this.transaction));

        super.onFailure(error);
    }

}
