package io.mpos.paymentdetails;

/**
 * Creates empty payment details for a scheme.
 */
public interface PaymentDetailsFactory {

    PaymentDetails createPaymentDetails(PaymentDetailsScheme scheme);
}
