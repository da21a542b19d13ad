/*
 * Runs customer identification. It marks the transaction AWAITING_IDENTIFICATION, shows a prompt
 * on the accessory, and then requests the CUSTOMER_IDENTIFICATION action. The verified flag from
 * the matching response is passed to a BooleanCallback. The action is requested only after the
 * prompt displays successfully, and a display failure fails the step. Each stage returns early
 * once status is ABORT.
 */
package io.mpos.payment.workflow;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.payment.callbacks.BooleanCallback;
import io.mpos.payment.callbacks.EmptyWorkflowCallback;
import io.mpos.workflow.magstripe.PaymentWorkflowHelper;
import io.mpos.workflow.nfc.PaymentWorkflow;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.actionresponse.TransactionActionCustomerIdentificationResponse;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.actionresponse.TransactionActionResponse;

public class IdentificationFragment extends AbstractPaymentWorkflow {

    /**
     * Receives the verification result; when it is null the result is dropped.
     */
    private final BooleanCallback listener;

    public IdentificationFragment(DefaultTransaction transaction, DefaultProvider provider, PaymentWorkflow controller, BooleanCallback listener, EmptyWorkflowCallback callback) {
        super(transaction, provider, controller, callback);

        this.listener = listener;
    }

    @Override
    public void start() {
        promptIdentification();
    }

    @Override
    public void onActionResponse(TransactionAction action, TransactionActionResponse response) {
        handleIdentificationResponse(action, response);
    }

    private void promptIdentification() {
        if(status == ContinueOrAbort.ABORT) {
            return;
        }

        // The state change is published before the prompt, so observers see the waiting state
        // while the customer is asked.
        transaction.propagateStateChange(TransactionState.AWAITING_IDENTIFICATION);

        AbstractPaymentAccessory paymentAccessory = transaction.getAccessory();

        // With quick chip on and a card still present, the prompt is
        // REMOVE_CARD_WITH_IDENTIFICATION, which also asks for card removal; otherwise it is
        // PROVIDE_IDENTIFICATION.
        boolean removeCardPrompt = isQuickChipEnabled() && transaction.getAccessory().isCardPresent();

        PaymentWorkflowHelper.displayPrompt(paymentAccessory, new GenericOperationSuccessFailureListener() {

            @Override
            public void onOperationSuccess(Object source, Object result) {
                handleSuccess((Accessory) source, (LocalizationPrompt) result);
            }

            @Override
            public void onOperationFailure(Object source, MposError error) {
                handleFailure((Accessory) source, error);
            }

            public void handleSuccess(Accessory source, LocalizationPrompt result) {
                requestIdentification();
            }

            public void handleFailure(Accessory source, MposError error) {
                fail(error);
            }
        }, removeCardPrompt ? LocalizationPrompt.REMOVE_CARD_WITH_IDENTIFICATION : LocalizationPrompt.PROVIDE_IDENTIFICATION);
    }

    private void requestIdentification() {
        if(status == ContinueOrAbort.ABORT) {
            return;
        }

        accessoryHandler.requestAction(TransactionAction.CUSTOMER_IDENTIFICATION, null);
    }

    /**
     * Replies for other actions or with another response type are ignored, and the step keeps
     * waiting.
     */
    private void handleIdentificationResponse(TransactionAction action, TransactionActionResponse response) {
        if(status == ContinueOrAbort.ABORT) {
            return;
        }
        if (action != TransactionAction.CUSTOMER_IDENTIFICATION) {
            return;
        }

        if (!(response instanceof TransactionActionCustomerIdentificationResponse)) {
            return;
        }

        TransactionActionCustomerIdentificationResponse identificationResponse = (TransactionActionCustomerIdentificationResponse) response;
        notifyVerified(identificationResponse.isVerified());
    }

    /**
     * Public, so a result can also be reported directly. It still honours ABORT, and it calls
     * neither fail nor finish itself.
     */
    public void notifyVerified(boolean isVerified) {
        if(status == ContinueOrAbort.ABORT) {
            return;
        }

        if (listener != null) {
            listener.onVerificationResult(isVerified);
        }
    }
}
