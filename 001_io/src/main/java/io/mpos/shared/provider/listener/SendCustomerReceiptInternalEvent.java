/*
 * Reports whether a customer receipt was sent for a transaction identifier, calling the failure
 * callback when an error is present and the success callback otherwise.
 */
package io.mpos.shared.provider.listener;

import io.mpos.errors.MposError;
import io.mpos.internal.event.InternalEvent;
import io.mpos.provider.listener.SendCustomerReceiptListener;

public class SendCustomerReceiptInternalEvent extends InternalEvent<SendCustomerReceiptListener> {

	MposError mError;
    String mTransactionIdentifier;

    public SendCustomerReceiptInternalEvent(String transactionIdentifier, MposError error) {
        this.mTransactionIdentifier = transactionIdentifier;
        this.mError = error;
    }

    @Override
    public void dispatch(SendCustomerReceiptListener listener) {
        // The error alone decides, so a null error always means success.
        if (mError != null) {
            listener.onCustomerReceiptSendFailure(mTransactionIdentifier, mError);
        } else {
            listener.onCustomerReceiptSendSuccess(mTransactionIdentifier);
        }
    }

}
