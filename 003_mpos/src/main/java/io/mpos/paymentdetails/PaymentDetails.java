package io.mpos.paymentdetails;

/**
 * The Class PaymentDetails provides meta-information about payments.
 */
public interface PaymentDetails {

    /**
     * Merge with other PaymentDetails instance.
     *
     * @param other the other details
     */
    public void mergeWithPaymentDetails(PaymentDetails other);

    /**
     * Gets the scheme.
     *
     * @return the scheme
     */
    public PaymentDetailsScheme getScheme();

    /**
     * Gets the source.
     *
     * @return the source
     */
    public PaymentDetailsSource getSource();

    /**
     * Gets the customer verification.
     *
     * @return the customer verification
     */
    public PaymentDetailsCustomerVerification getCustomerVerification();

    /**
     * Gets the masked account number if available.
     *
     * @return the masked account number if available.
     */
    public String getMaskedAccountNumber();
}
