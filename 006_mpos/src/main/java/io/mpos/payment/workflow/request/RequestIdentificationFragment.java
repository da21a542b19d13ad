/*
 * Collects shopper identification as part of payment verification. The step sets the transaction
 * to awaiting identification and shows a prompt on the accessory. Once the prompt is shown, it
 * asks the transaction processor for the CUSTOMER_IDENTIFICATION action. The answer returns
 * through onActionResponse, is filtered by action and response type, and its verified flag is
 * passed to the VerificationListener. Every stage checks for ABORT first, so an aborted step stops
 * wherever it has reached.
 */
package io.mpos.payment.workflow.request;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.workflow.magstripe.PaymentWorkflow;
import io.mpos.workflow.magstripe.PaymentWorkflowHelper;
import io.mpos.transactions.callbacks.TransactionResultAdapter;
import io.mpos.transactions.callbacks.VerificationListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.actionresponse.TransactionActionCustomerIdentificationResponse;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.actionresponse.TransactionActionResponse;

public class RequestIdentificationFragment extends AbstractWorkflowStep {

    private final VerificationListener callback;

    public RequestIdentificationFragment(DefaultTransaction transaction, PaymentWorkflow workflow, VerificationListener callback, TransactionResultAdapter resultAdapter) {
        super(transaction, workflow, resultAdapter);
        this.callback = callback;
    }

    @Override
    public void start() {
        requestIdentification();
    }

    @Override
    public void onActionResponse(TransactionAction action, TransactionActionResponse response) {
        handleIdentificationResponse(action, response);
    }

    private void requestIdentification() {
        if (state == WorkflowStepState.ABORT) {
            return;
        }
        transaction.propagateStateChange(TransactionState.AWAITING_IDENTIFICATION);
        AbstractPaymentAccessory accessory = transaction.getAccessory();
        // With quick chip enabled and the card still inserted, the prompt also asks for card
        // removal, for example REMOVE_CARD_WITH_IDENTIFICATION instead of PROVIDE_IDENTIFICATION.
        boolean isQuickChipCard = isQuickChipEnabled() && transaction.getAccessory().isCardPresent();
        PaymentWorkflowHelper.displayPrompt(accessory, new GenericOperationSuccessFailureListener() {
            public void onPromptShown(Accessory accessory, LocalizationPrompt localizationPrompt) {
                requestCustomerIdentification();
            }

            public void onPromptFailed(Accessory accessory, MposError MposError) {
                // If the prompt fails, no identification is requested and the step fails through
                // the base class.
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
        }, (isQuickChipCard ? LocalizationPrompt.REMOVE_CARD_WITH_IDENTIFICATION : LocalizationPrompt.PROVIDE_IDENTIFICATION));
    }

    private void requestCustomerIdentification() {
        if (state == WorkflowStepState.ABORT) {
            return;
        }
        // The response does not come back from this call; it arrives later through
        // onActionResponse.
        getTransactionProcessor().requestAction(TransactionAction.CUSTOMER_IDENTIFICATION, null);
    }

    private void handleIdentificationResponse(TransactionAction action, TransactionActionResponse response) {
        if (state == WorkflowStepState.ABORT) {
            return;
        }
        // Responses for other actions can reach this step. They are ignored, which leaves the step
        // waiting rather than failing it.
        if (action != TransactionAction.CUSTOMER_IDENTIFICATION) {
            return;
        }

        // A response of another type is also ignored and does not complete the step.
        if (!(response instanceof TransactionActionCustomerIdentificationResponse)) {
            return;
        }
        TransactionActionCustomerIdentificationResponse identificationResponse = (TransactionActionCustomerIdentificationResponse) response;
        completeWithResult(identificationResponse.isVerified());
    }

    /**
     * This method is public, so other code can also end the step with a result. After ABORT, or
     * with a null callback, nothing is reported.
     */
    public void completeWithResult(boolean isVerified) {
        if (state == WorkflowStepState.ABORT) {
            return;
        }
        if (callback != null) {
            callback.success(isVerified);
        }
    }

}
