/*
 * Reads and writes an alternative payment method account number in the data map of a wrapped
 * DefaultPaymentDetails, so the value lives in the details object and any wrapper over the same
 * details sees it.
 */
package io.mpos.shared.paymentdetails;

import io.mpos.paymentdetails.PaymentDetails;

public class PaymentDetailsAlternativePaymentMethodWrapper {

    private final static String KEY_ACCOUNT_NUMBER = "alternative_payment_method_payment_details_wrapper_account_number";
    private DefaultPaymentDetails wrappedDetails;

    /**
     * A PaymentDetails that is not a DefaultPaymentDetails fails the cast with ClassCastException.
     */
    public PaymentDetailsAlternativePaymentMethodWrapper(final PaymentDetails wrappedDetails) {
        this((DefaultPaymentDetails)wrappedDetails);
    }

    public PaymentDetailsAlternativePaymentMethodWrapper(final DefaultPaymentDetails wrappedDetails) {
        if (wrappedDetails == null) {
            throw new IllegalArgumentException("wrappedDetails must not be null");
        }

        this.wrappedDetails = wrappedDetails;
    }

    public void mergeWithPaymentDetailsAlternativePaymentMethodWrapper(PaymentDetailsAlternativePaymentMethodWrapper otherWrapper) {
        if (otherWrapper == null) {
            return;
        }

        // Only a non-null account number replaces this one.
        if (otherWrapper.getAccountNumber() != null) {
            setAccountNumber(otherWrapper.getAccountNumber());
        }
    }

    public void setAccountNumber(String accountNumber) {
        wrappedDetails.getData().put(KEY_ACCOUNT_NUMBER, accountNumber);
    }

    public String getAccountNumber() {
        // The cast assumes only Strings are stored under this key.
        return (String) wrappedDetails.getData().get(KEY_ACCOUNT_NUMBER);
    }

}
