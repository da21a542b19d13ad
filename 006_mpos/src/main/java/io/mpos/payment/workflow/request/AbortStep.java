/*
 * Aborts a transaction as a workflow step. It shows the aborting prompt on the accessory, sends
 * the completion to the transaction service, and on a DECLINED, ERROR or ABORTED result shows the
 * completed-with-status prompt, then the idle screen, and reports success. Each asynchronous stage
 * first checks for step state ABORT and stops silently, so an aborted step never reaches the
 * listener. The ABORT profiler measurement begun in execute is closed in the overridden onSuccess
 * or onFailure.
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
import io.mpos.transactions.callbacks.TransactionResultAdapter;
import io.mpos.payment.workflow.magstripe.PaymentWorkflowContext;
import io.mpos.workflow.magstripe.PaymentWorkflowHelper;

public class AbortStep extends AbstractWorkflowStep {

    public AbortStep(DefaultTransaction transaction, PaymentWorkflowContext context, TransactionResultAdapter listener) {
        super(transaction, context, listener);
    }

    @Override
    public void execute() {
        getProfiler().beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ABORT, "aborting transaction");

        showAbortingPrompt();
    }

    private void showAbortingPrompt() {
        if (this.state == WorkflowStepState.ABORT) {
            return;
        }

        // AWAITING_COMPLETION is propagated before the prompt is shown, even though the completion
        // request is only sent after the prompt succeeds.
        this.transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);

        // If the aborting prompt cannot be displayed, the step fails with that error and no
        // completion is sent.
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
                submitAbort();
            }

            public void onPromptFailure(Accessory accessory, MposError error) {
                onFailure(error);
            }
        }, LocalizationPrompt.TRANSACTION_ABORTING, transaction.getType());
    }

    private void submitAbort() {
        if (this.state == WorkflowStepState.ABORT) {
            return;
        }

        // The service receives the held transaction with whatever status and details earlier steps
        // left on it.
        getTransactionProcessor().completeTransaction(this.transaction, getLocale(), new CompletionCallback() {

            @Override
            public void success(Transaction transaction) {
                AbortStep.this.transaction.mergeWithTransaction(transaction);

                // Only these final statuses count as a successful abort; an APPROVED or PENDING
                // result after the merge, for example, fails with SERVER_INVALID_RESPONSE.
                switch (AbortStep.this.transaction.getStatus()) {
                    case DECLINED:
                    case ERROR:
                    case ABORTED:
                        showAbortedPrompt();
                        break;

                    default:
                        onFailure(new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE));
                        break;
                }
            }

            @Override
            public void failure(Transaction transaction, MposError error) {
                // The returned transaction is merged before failing, so its status details stay on
                // the held transaction.
                AbortStep.this.transaction.mergeWithTransaction(transaction);

                onFailure(error);
            }

        });
    }

    private void showAbortedPrompt() {
        if (this.state == WorkflowStepState.ABORT) {
            return;
        }

        // The prompt is given the status details code, the transaction type and the workflow, so
        // its text reflects how the transaction ended.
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

            // A display failure here does not fail the step; it runs the success path with a null
            // prompt.
            public void onPromptFailure(Accessory accessory, MposError error) {
                onPromptSuccess(accessory, null);
            }
        }, LocalizationPrompt.COMPLETED_WITH_STATUS, transaction.getStatusDetails().getCode(),
                transaction.getType(), transaction.getWorkflow());

    }

    @Override
    protected void onSuccess() {
        // Closes the ABORT measurement opened in execute before the base class checks for ABORT
        // and notifies the listener.
        getProfiler().endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ABORT, "aborting transaction successful");

        super.onSuccess();
    }

    @Override
    protected void onFailure(MposError error) {
        getProfiler().endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_ABORT, error.toString());

        super.onFailure(error);
    }

}
