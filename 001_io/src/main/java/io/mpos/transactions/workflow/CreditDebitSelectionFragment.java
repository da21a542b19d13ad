/*
 * Asks the accessory for a credit or debit choice and passes the answer to a CancelBypassCallback.
 * execute requests the CREDIT_DEBIT_SELECTION action through the context, and the reply comes back
 * through onActionResponse. That method maps the CREDIT type to cancel and every other type to
 * bypass. Both methods do nothing once the inherited state is NOT_SET.
 */
package io.mpos.transactions.workflow;

import io.mpos.workflow.callbacks.CancelBypassCallback;
import io.mpos.workflow.callbacks.TransactionCallbacks;
import io.mpos.workflow.magstripe.PaymentWorkflow;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.actionresponse.TransactionActionCreditDebitSelectionResponse;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionresponse.TransactionActionResponse;

public final class CreditDebitSelectionFragment extends AbstractPaymentWorkflow {

    /**
     * Receives the outcome of the selection. It may be null, in which case a reply is still read
     * but nothing is reported.
     */
    private CancelBypassCallback selectionListener;

    public CreditDebitSelectionFragment(DefaultTransaction transaction, PaymentWorkflow listener, CancelBypassCallback selectionListener, TransactionCallbacks callbacks) {
        super(transaction, listener, callbacks);
        this.selectionListener = selectionListener;
    }

    @Override
    public final void execute() {
        if (state != WorkflowFlags.NOT_SET) {
            // No data goes with the request. The answer is expected later through
            // onActionResponse, not as a return value.
            getContext().requestAction(TransactionAction.CREDIT_DEBIT_SELECTION, null);
        }
    }

    @Override
    public final void onActionResponse(TransactionAction action, TransactionActionResponse response) {
        if (state != WorkflowFlags.NOT_SET) {
            // Replies for other actions, or of another response class, are ignored, so the
            // callback fires only for a matching selection reply.
            if (action == TransactionAction.CREDIT_DEBIT_SELECTION && response instanceof TransactionActionCreditDebitSelectionResponse) {
                TransactionActionCreditDebitSelectionResponse actionResponse = (TransactionActionCreditDebitSelectionResponse) response;
                // credit is reported through cancel(), any other choice through bypass()
                if (actionResponse.getType() == TransactionActionCreditDebitSelectionResponse.Type.CREDIT) {
                    if (state != WorkflowFlags.NOT_SET) {
                        if (selectionListener != null) {
                            selectionListener.cancel();
                        }
                    }
                } else {
                    if (state != WorkflowFlags.NOT_SET) {
                        if (selectionListener != null) {
                            selectionListener.bypass();
                        }
                    }
                }
            }
        }
    }
}
