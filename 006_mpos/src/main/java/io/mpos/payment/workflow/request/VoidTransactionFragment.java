/*
 * Completes a void with the transaction provider and ends the workflow as declined. start opens a
 * profiler measurement, sets the awaiting-completion state and shows a prompt; once the prompt is
 * shown, the provider is asked to complete the transaction. On a server failure, the status
 * becomes INCONCLUSIVE and the transaction is looked up by identifier to recover. A found
 * transaction is treated like a provider success. The success path merges the response and accepts
 * only DECLINED or ERROR. It then shows a status prompt, returns the accessory to idle and
 * notifies declined. Any failure closes the measurement with an error.
 */
package io.mpos.payment.workflow.request;

import io.mpos.accessories.Accessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.internal.callback.BidirectionalMap;
import io.mpos.provider.service.callback.CompletionCallback;
import io.mpos.workflow.magstripe.PaymentWorkflow;
import io.mpos.workflow.magstripe.PaymentWorkflowHelper;
import io.mpos.transactions.callbacks.TransactionCallback;
import io.mpos.transactions.callbacks.TransactionResultAdapter;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;

public class VoidTransactionFragment extends AbstractWorkflowStep {

    /**
     * Used only for recovery after a server failure of the completion call.
     */
    private TransactionLookup transactionLookup;

    public VoidTransactionFragment(DefaultTransaction transaction, PaymentWorkflow workflow, TransactionLookup transactionLookup, TransactionResultAdapter resultAdapter) {
        super(transaction, workflow, resultAdapter);
        this.transactionLookup = transactionLookup;
    }

    @Override
    public void start() {
        // This measurement is ended by the prompt-shown branch of completeVoid or by onFailure.
        getProfiler().beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_VOID, "started void transaction with identifier '" + transaction.getIdentifier() + "'");
        requestVoidCompletion();
    }

    private void requestVoidCompletion() {
        if (state == WorkflowStepState.ABORT) {
            return;
        }

        transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);
        AbstractPaymentAccessory accessory = transaction.getAccessory();
        // With quick chip enabled and the card present, the prompt also asks for card removal.
        boolean isQuickChip = isQuickChipEnabled() && transaction.getAccessory().isCardPresent();
        PaymentWorkflowHelper.showPromptWithType(accessory, new GenericOperationSuccessFailureListener() {
            public void onPromptShown(Accessory accessory, LocalizationPrompt localizationPrompt) {
                requestVoid();
            }

            public void onPromptFailed(Accessory accessory, MposError MposError) {
                onFailure(MposError);
            }

            @Override
            public void onOperationFailure(Object baseObj, MposError error) {
                onPromptFailed((Accessory)baseObj, error);
            }

            @Override
            public void onOperationSuccess(Object baseObj, Object resultObj) {
                onPromptShown((Accessory)baseObj, (LocalizationPrompt)resultObj);
            }
        }, (isQuickChip ? LocalizationPrompt.REMOVE_CARD_WITH_PROCESSING : LocalizationPrompt.COMPLETING_TRANSACTION), transaction.getType());
    }

    private void requestVoid() {
        if (state == WorkflowStepState.ABORT) {
            return;
        }
        // The result comes back asynchronously, and both branches check for ABORT before doing
        // anything.
        getTransactionProvider().completeTransaction(transaction, getLocale(), new CompletionCallback() {
            @Override
            public void success(Transaction responseTransaction) {
                handleVoidSuccess(responseTransaction);
            }

            @Override
            public void failure(Transaction responseTransaction, MposError error) {
                handleVoidFailure(responseTransaction, error);
            }
        });
    }

    private void handleVoidFailure(final Transaction responseTransaction, final MposError error) {
        if (state == WorkflowStepState.ABORT) {
            return;
        }

        // Only server failures try recovery; any other error merges the response and fails at
        // once.
        if (BidirectionalMap.isServerFailure(error)) {
            // The status is set before the lookup, so the transaction reads as inconclusive while
            // the outcome is unknown.
            transaction.setStatus(TransactionStatus.INCONCLUSIVE);

            getProfiler().beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_VOID_RECOVERY, "trying to recover from failing void, now querying transaction to continue");

            transactionLookup.lookupTransaction(responseTransaction.getIdentifier(), getLocale(), new TransactionCallback() {
                @Override
                public void onTransaction(Transaction transaction) {
                    getProfiler().endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_VOID_RECOVERY, "lookup transaction successful, continuing with successful flow");
                    // A found transaction goes through the same status check as a direct provider
                    // success.
                    handleVoidSuccess(transaction);
                }

                @Override
                public void onError(MposError lookupError) {
                    getProfiler().endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_VOID_RECOVERY, "lookup transaction failed, continuing with error flow");
                    // If the lookup fails, the original void error is reported, not the lookup
                    // error.
                    mergeAndFail(responseTransaction, error);
                }
            });
        } else {
            mergeAndFail(responseTransaction, error);
        }
    }

    private void mergeAndFail(Transaction responseTransaction, MposError error) {
        // The response is merged before failing so its data stays on the transaction.
        transaction.mergeWithTransaction(responseTransaction);
        onFailure(error);
    }

    private void handleVoidSuccess(Transaction responseTransaction) {
        // The merge comes first, so the status check below reads the server's status.
        transaction.mergeWithTransaction(responseTransaction);

        //any status other than declined or error counts as an invalid server response
        if (transaction.getStatus() != TransactionStatus.DECLINED && transaction.getStatus() != TransactionStatus.ERROR) {
            // Example: a merged status of INCONCLUSIVE fails the step with
            // SERVER_INVALID_RESPONSE, while DECLINED or ERROR goes on to completeVoid.
            onFailure(new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE));
        } else {
            completeVoid();
        }
    }

    private void completeVoid() {
        if (state == WorkflowStepState.ABORT) {
            return;
        }

        // The prompt shows the status detail code. Both branches return to idle and notify
        // declined, so a prompt failure does not change the outcome.
        PaymentWorkflowHelper.showStatusCodePrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener() {
            public void onPromptShown(Accessory accessory, LocalizationPrompt localizationPrompt) {
                showIdleScreen();
                getProfiler().endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_VOID, "void transaction completed");
                notifyDeclined();
            }

            public void onPromptFailed(Accessory accessory, MposError MposError) {
                showIdleScreen();
                notifyDeclined();
            }

            @Override
            public void onOperationFailure(Object baseObj, MposError error) {
                onPromptFailed((Accessory)baseObj, error);
            }

            @Override
            public void onOperationSuccess(Object baseObj, Object resultObj) {
                onPromptShown((Accessory)baseObj, (LocalizationPrompt)resultObj);
            }
        }, LocalizationPrompt.COMPLETED_WITH_STATUS, transaction.getStatusDetails().getCode(), transaction.getType(), transaction.getWorkflow());
    }

    @Override
    protected void onFailure(MposError error) {
        // The void measurement is closed with the error text before the base class handles the
        // failure.
        getProfiler().endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_VOID, error.toString());
        super.onFailure(error);
    }

}
