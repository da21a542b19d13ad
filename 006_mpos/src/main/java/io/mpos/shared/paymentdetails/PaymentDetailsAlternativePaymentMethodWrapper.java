/*
 * Reads and writes an alternative payment method's account number inside the data map of a
 * DefaultPaymentDetails. The wrapper holds no state of its own, so a new wrapper over the same
 * details sees values written by an earlier one.
 */
package io.mpos.shared.paymentdetails;

import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.shared.provider.CardHelper;

/**
 * Provides helper methods to get/set common alternative payment method data from {@link io.mpos.paymentdetails.PaymentDetails}
 */
public class PaymentDetailsAlternativePaymentMethodWrapper {
    private DefaultPaymentDetails wrappedDetails;

    private static final String KEY_ACCOUNT_NUMBER = "alternative_payment_method_payment_details_wrapper_account_number";

    /**
     * Any PaymentDetails that is not a DefaultPaymentDetails fails the cast with a
     * ClassCastException before the null check runs.
     */
    public PaymentDetailsAlternativePaymentMethodWrapper(PaymentDetails wrappedDetails) {
        this((DefaultPaymentDetails) wrappedDetails);
    }

    public PaymentDetailsAlternativePaymentMethodWrapper(DefaultPaymentDetails wrappedDetails) {
        if (wrappedDetails == null) {
            throw new IllegalArgumentException("wrappedDetails must not be null");
        }

        this.wrappedDetails = wrappedDetails;
    }

    /**
     * Only a non-null account number is copied, so an existing number survives a merge with
     * details that have none.
     */
    public void mergeWithPaymentDetailsAlternativePaymentMethodWrapper(PaymentDetailsAlternativePaymentMethodWrapper detailsToBeMerged) {
        if (detailsToBeMerged == null) {
            return;
        }

        if (detailsToBeMerged.getAccountNumber() != null) {
            setAccountNumber(detailsToBeMerged.getAccountNumber());
        }
    }

    public void setAccountNumber(String accountNumber) {
        wrappedDetails.getData().put(KEY_ACCOUNT_NUMBER, accountNumber);
    }

    public String getAccountNumber() {
        return (String) wrappedDetails.getData().get(KEY_ACCOUNT_NUMBER);
    }

    /**
     * Masking is left to CardHelper and applies to whatever account number is stored, including
     * null when none is set.
     */
    public String getMaskedAccountNumber() {
        return CardHelper.maskAccountNumber(getAccountNumber());
    }
}
