/*
 * Starts online PIN entry on the accessory's card processing module. OnlinePinListener then
 * reports the result back to this fragment or its workflow listener.
 */
package io.mpos.transactions.workflow;

import io.mpos.workflow.callbacks.TransactionCallbacks;
import io.mpos.workflow.magstripe.PaymentWorkflow;
import io.mpos.shared.helper.Log;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.TransactionState;

public final class OnlinePinFragment extends AbstractPaymentWorkflow {

    /**
     * Passed to requestPIN as the allow-skip choice. A skip returns through the listener's bypass.
     */
    private boolean mAllowSkip;

    public OnlinePinFragment(DefaultTransaction transaction, PaymentWorkflow listener, boolean allowSkip, TransactionCallbacks callbacks) {
        super(transaction, listener, callbacks);
        this.mAllowSkip = allowSkip;
    }

    @Override
    public final void execute() {
        Log.t("OnlinePinFragment", "requesting pin...");
        // Published before the request, so listeners see AWAITING_PIN while entry is pending. No
        // state check is made here.
        transaction.propagateStateChange(TransactionState.AWAITING_PIN);
        transaction.getAccessory().getCardProcessingModule().requestPIN(transaction, mAllowSkip, new OnlinePinListener(this));
    }

}
