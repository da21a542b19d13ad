/*
 * Maps a transaction's coarse customer verification method to the detailed enum. NONE, SIGNATURE
 * and CUSTOMER_DEVICE map directly, the two PIN variants are resolved from the ARQC data held in
 * the payment details, and any other value becomes UNKNOWN.
 */
package io.mpos.shared.helper;

import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.transactions.Transaction;

import java.util.Arrays;

public class PaymentDetailsCustomerVerificationHelper {

    public static PaymentDetailsCustomerVerificationDetailed getCustomerVerificationDetailed(Transaction transaction) {
        // Both the transaction and its payment details must be present, because the switch below
        // reads the verification value from the payment details.
        if (transaction == null || transaction.getPaymentDetails() == null) {
            throw new IllegalArgumentException("transaction/paymentDetails cannot be null");
        }

        switch (transaction.getPaymentDetails().getCustomerVerification()) {
            case NONE:
                return PaymentDetailsCustomerVerificationDetailed.NONE;
            case PIN:
            case PIN_AND_SIGNATURE:
                // The ICC wrapper exposes the ARQC data, which is wrapped in a list for EmvHelper
                // to derive the detailed PIN result.
                PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(transaction.getPaymentDetails());
                return EmvHelper.getCustomerVerificationDetailedFromArqc(Arrays.asList(iccWrapper.getDataArqc()));
            case SIGNATURE:
                return PaymentDetailsCustomerVerificationDetailed.SIGNATURE;
            case CUSTOMER_DEVICE:
                return PaymentDetailsCustomerVerificationDetailed.CUSTOMER_DEVICE;
            default:
                return PaymentDetailsCustomerVerificationDetailed.UNKNOWN;
        }
    }

}
