/*
 * Asks the customer for identification during a payment. execute moves the transaction to
 * AWAITING_IDENTIFICATION and shows a prompt on the accessory. Once the prompt is displayed, it
 * requests the CUSTOMER_IDENTIFICATION action from the context. The answer comes back through
 * onActionResponse, which passes the response's verified flag to the boolean callback. Each step
 * returns early while state equals WorkflowFlags.NOT_SET, so a workflow in that state neither
 * prompts nor reports, and a prompt display failure goes to notifyFailure.
 */
package io.mpos.transactions.workflow;

import io.mpos.errors.MposError;
import io.mpos.workflow.callbacks.BooleanSuccessCallback;
import io.mpos.workflow.callbacks.TransactionCallbacks;
import io.mpos.workflow.magstripe.PaymentWorkflow;
import io.mpos.workflow.magstripe.PaymentWorkflowHelper;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.actionresponse.TransactionActionCustomerIdentificationResponse;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.actionresponse.TransactionActionResponse;

public final class RequestCustomerIdentificationWorkflow extends AbstractPaymentWorkflow {
    /**
     * Receives true or false from the identification response; it may be null, in which case the
     * result is dropped.
     */
    private final BooleanSuccessCallback callback;

    public RequestCustomerIdentificationWorkflow(final DefaultTransaction defaultTransaction, final PaymentWorkflow paymentWorkflow, final BooleanSuccessCallback callback, final TransactionCallbacks transactionCallbacks) {
        super(defaultTransaction, paymentWorkflow, transactionCallbacks);
        this.callback = callback;
    }

    @Override
    public final void execute() {
        if (this.state == WorkflowFlags.NOT_SET) {
            return;
        }
        this.transaction.propagateStateChange(TransactionState.AWAITING_IDENTIFICATION);
        final AbstractPaymentAccessory accessory = this.transaction.getAccessory();
        // The prompt depends on the card: with quick chip and the card still present, the shopper
        // is asked to remove the card along with identifying; otherwise the plain identification
        // prompt is shown.
        PaymentWorkflowHelper.displayPrompt(accessory, new GenericOperationSuccessFailureListener() {
            @Override
            public final void onOperationSuccess(final Object o, final Object o2) {
                // The listener runs after displayPrompt has been called, so the state is checked
                // again at that point before the action is requested.
                if (RequestCustomerIdentificationWorkflow.this.state == WorkflowFlags.NOT_SET) {
                    return;
                }
                RequestCustomerIdentificationWorkflow.this.getContext().requestAction(TransactionAction.CUSTOMER_IDENTIFICATION, null);
            }

            @Override
            public final void onOperationFailure(final Object o, final MposError mposError) {
                notifyFailure(mposError);
            }
        }, (this.hasQuickChip() && this.transaction.getAccessory().isCardPresent()) ? LocalizationPrompt.REMOVE_CARD_WITH_IDENTIFICATION : LocalizationPrompt.PROVIDE_IDENTIFICATION);
    }

    @Override
    public final void onActionResponse(final TransactionAction transactionAction, final TransactionActionResponse transactionActionResponse) {
        if (this.state == WorkflowFlags.NOT_SET) {
            return;
        }
        // Responses for other actions, or of another response type, are ignored and leave the
        // workflow waiting without calling the callback.
        if (transactionAction != TransactionAction.CUSTOMER_IDENTIFICATION) {
            return;
        }
        if (!(transactionActionResponse instanceof TransactionActionCustomerIdentificationResponse)) {
            return;
        }
        final boolean verified = ((TransactionActionCustomerIdentificationResponse)transactionActionResponse).isVerified();
        if (this.state == WorkflowFlags.NOT_SET) {
            return;
        }
        if (this.callback != null) {
            this.callback.success(verified);
        }
    }
}
