/*
 * Static factory for the workflow steps of a transaction. Each method passes its arguments
 * straight to one constructor and returns the new object, and none of them calls execute.
 * createSelectionFragment builds a RequestSignaturePaymentWorkflow and
 * createSelectionFinalizeFragment builds a RequestCustomerIdentificationWorkflow.
 */
package io.mpos.transactions.workflow;

import io.mpos.workflow.callbacks.BooleanSuccessCallback;
import io.mpos.workflow.callbacks.TransactionCallbacks;
import io.mpos.workflow.magstripe.PaymentWorkflow;
import io.mpos.shared.transactions.DefaultTransaction;

public final class TransactionFragmentFactory {

    public static OnlinePinFragment createOnlinePinFragment(
            DefaultTransaction transaction, PaymentWorkflow listener, boolean allowSkip, TransactionCallbacks callbacks) {
        return new OnlinePinFragment(transaction, listener, allowSkip, callbacks);
    }

    public static ExecuteTransactionFragment createExecuteFragment(
            DefaultTransaction transaction, PaymentWorkflow listener, TransactionCallbacks callbacks) {
        return new ExecuteTransactionFragment(transaction, listener, callbacks);
    }

    /**
     * This selection callback is a BooleanSuccessCallback, unlike the CancelBypassCallback that
     * CreditDebitSelectionFragment takes. That fragment has no factory method here.
     */
    public static RequestSignaturePaymentWorkflow createSelectionFragment(
            DefaultTransaction transaction, PaymentWorkflow listener,
            BooleanSuccessCallback selectionListener, TransactionCallbacks callbacks) {
        return new RequestSignaturePaymentWorkflow(transaction, listener, selectionListener, callbacks);
    }

    public static FinalizeTransactionFragment createFinalizeFragment(
            DefaultTransaction transaction, PaymentWorkflow listener, TransactionCallbacks callbacks) {
        return new FinalizeTransactionFragment(transaction, listener, callbacks);
    }

    public static RequestCustomerIdentificationWorkflow createSelectionFinalizeFragment(
            DefaultTransaction transaction, PaymentWorkflow listener,
            BooleanSuccessCallback selectionListener, TransactionCallbacks callbacks) {
        return new RequestCustomerIdentificationWorkflow(transaction, listener, selectionListener, callbacks);
    }

}
