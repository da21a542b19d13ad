/*
 * Collects the customer's signature. execute moves the transaction to AWAITING_SIGNATURE, shows a
 * prompt, and once it is displayed requests the CUSTOMER_SIGNATURE action from the context.
 * onActionResponse checks the signature response, stores its type and, for a digital signature,
 * the image bytes on the payment details through PaymentDetailsSignatureWrapper, then reports
 * through notifyResult. An unverified signature reports false, a verified digital signature with
 * no bytes fails with TRANSACTION_ACTION_ERROR, and anything else reports true. Each step returns
 * early while state equals WorkflowFlags.NOT_SET.
 */
package io.mpos.transactions.workflow;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.workflow.callbacks.BooleanSuccessCallback;
import io.mpos.workflow.callbacks.TransactionCallbacks;
import io.mpos.workflow.magstripe.PaymentWorkflow;
import io.mpos.workflow.magstripe.PaymentWorkflowHelper;
import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.PaymentDetailsSignatureWrapper;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.actionresponse.TransactionActionCustomerSignatureResponse;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.actionresponse.TransactionActionResponse;

public final class RequestSignaturePaymentWorkflow extends AbstractPaymentWorkflow {
    /**
     * Receives whether the signature was accepted; it may be null, in which case the result is
     * dropped.
     */
    private final BooleanSuccessCallback callback;

    public RequestSignaturePaymentWorkflow(final DefaultTransaction defaultTransaction, final PaymentWorkflow paymentWorkflow, final BooleanSuccessCallback callback, final TransactionCallbacks transactionCallbacks) {
        super(defaultTransaction, paymentWorkflow, transactionCallbacks);
        this.callback = callback;
    }

    @Override
    public final void execute() {
        if (this.state == WorkflowFlags.NOT_SET) {
            return;
        }
        final AbstractPaymentAccessory accessory = this.transaction.getAccessory();
        // With quick chip and the card still present, the prompt also asks the shopper to remove
        // the card; otherwise the plain signature prompt is shown.
        final boolean b = this.hasQuickChip() && this.transaction.getAccessory().isCardPresent();
        this.transaction.propagateStateChange(TransactionState.AWAITING_SIGNATURE);
        PaymentWorkflowHelper.displayPrompt(accessory, new GenericOperationSuccessFailureListener() {
            @Override
            public final void onOperationSuccess(final Object o, final Object o2) {
                // The listener runs after displayPrompt has been called, so the state is checked
                // again before the signature action is requested.
                if (RequestSignaturePaymentWorkflow.this.state == WorkflowFlags.NOT_SET) {
                    return;
                }
                RequestSignaturePaymentWorkflow.this.getContext().requestAction(TransactionAction.CUSTOMER_SIGNATURE, null);
            }

            @Override
            public final void onOperationFailure(final Object o, final MposError mposError) {
                notifyFailure(mposError);
            }
        }, b ? LocalizationPrompt.REMOVE_CARD_WITH_SIGNATURE : LocalizationPrompt.PROVIDE_SIGNATURE);
    }

    @Override
    public final void onActionResponse(final TransactionAction transactionAction, final TransactionActionResponse transactionActionResponse) {
        if (this.state == WorkflowFlags.NOT_SET) {
            return;
        }
        // Other actions and other response types are ignored, leaving the workflow waiting without
        // a result.
        if (transactionAction != TransactionAction.CUSTOMER_SIGNATURE) {
            return;
        }
        if (!(transactionActionResponse instanceof TransactionActionCustomerSignatureResponse)) {
            return;
        }
        final TransactionActionCustomerSignatureResponse transactionActionCustomerSignatureResponse;
        // An unverified signature reports false and stores nothing on the payment details.
        if (!(transactionActionCustomerSignatureResponse = (TransactionActionCustomerSignatureResponse)transactionActionResponse).isVerified()) {
            Log.d("RequestSignaturePaymentWorkflowFragment", "signature has not been verified");
            this.notifyResult(false);
            return;
        }
        // A signature on the receipt needs no image data, but a digital one needs non-empty bytes;
        // for example, isOnReceipt false with a zero-length signature array ends in failure rather
        // than a false result.
        if (!transactionActionCustomerSignatureResponse.isOnReceipt() && (transactionActionCustomerSignatureResponse.getSignature() == null || transactionActionCustomerSignatureResponse.getSignature().length == 0)) {
            Log.d("RequestSignaturePaymentWorkflowFragment", "signature is null or empty");
            this.notifyFailure(new DefaultMposError(ErrorType.TRANSACTION_ACTION_ERROR, "Signature is null or empty"));
            return;
        }
        final PaymentDetails paymentDetails = this.transaction.getPaymentDetails();
        // The wrapper is built over the transaction's payment details cast to
        // DefaultPaymentDetails, and the type and signature are set through it.
        final PaymentDetailsSignatureWrapper paymentDetailsSignatureWrapper = new PaymentDetailsSignatureWrapper((DefaultPaymentDetails)paymentDetails);
        if (transactionActionCustomerSignatureResponse.isOnReceipt()) {
            paymentDetailsSignatureWrapper.setType(PaymentDetailsSignatureWrapper.SignatureType.ON_RECEIPT);
        }
        else {
            paymentDetailsSignatureWrapper.setType(PaymentDetailsSignatureWrapper.SignatureType.DIGITAL);
            paymentDetailsSignatureWrapper.setSignature(transactionActionCustomerSignatureResponse.getSignature());
        }
        // Reached only for a verified signature whose type has been stored.
        this.notifyResult(true);
    }

    /**
     * The only path to the callback; it is skipped when the state equals NOT_SET or no callback
     * was given.
     */
    private void notifyResult(final boolean b) {
        if (this.state == WorkflowFlags.NOT_SET) {
            return;
        }
        if (this.callback != null) {
            this.callback.success(b);
        }
    }
}
