package io.mpos.paymentdetails;

/**
 * How the customer confirmed the payment.
 */
public enum PaymentDetailsCustomerVerification {
    UNKNOWN,
    NONE,
    SIGNATURE,
    PIN,
    PIN_AND_SIGNATURE,
    CUSTOMER_DEVICE
}
