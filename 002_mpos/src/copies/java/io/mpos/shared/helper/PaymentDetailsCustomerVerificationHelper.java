/*
 * Maps a transaction's coarse customer verification method to a detailed verification value. NONE,
 * SIGNATURE and CUSTOMER_DEVICE map directly onto matching constants, and unlisted methods become
 * UNKNOWN. For PIN and PIN_AND_SIGNATURE, the payment details are wrapped as ICC data and
 * EmvHelper derives the result from the ARQC data.
 */
package io.mpos.shared.helper;

import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.transactions.Transaction;

import java.util.Arrays;

public class PaymentDetailsCustomerVerificationHelper {
    public static PaymentDetailsCustomerVerificationDetailed getCustomerVerificationDetailed(Transaction transaction) {
        // Fails fast with IllegalArgumentException rather than hitting a NullPointerException in
        // the switch below.
        if (transaction == null || transaction.getPaymentDetails() == null) {
            throw new IllegalArgumentException("transaction/paymentDetails cannot be null");
        }

        switch (transaction.getPaymentDetails().getCustomerVerification()) {
            case PIN:
            case PIN_AND_SIGNATURE: {
                // Only the PIN cases look at card data; the wrapper's ARQC data is handed to
                // EmvHelper as a list.
                PaymentDetailsIccWrapper paymentDetailsIccWrapper = new PaymentDetailsIccWrapper(transaction.getPaymentDetails());

                return EmvHelper.getCustomerVerificationDetailedFromArqc(Arrays.asList(paymentDetailsIccWrapper.getDataArqc()));
            }
            case NONE:
                return PaymentDetailsCustomerVerificationDetailed.NONE;

            case SIGNATURE:
                return PaymentDetailsCustomerVerificationDetailed.SIGNATURE;

            case CUSTOMER_DEVICE:
                return PaymentDetailsCustomerVerificationDetailed.CUSTOMER_DEVICE;

            default:
                return PaymentDetailsCustomerVerificationDetailed.UNKNOWN;
        }
    }
}
