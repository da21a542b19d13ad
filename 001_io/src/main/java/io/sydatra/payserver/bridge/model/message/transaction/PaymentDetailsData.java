/*
 * Summarises how a transaction was paid, using three SDK types (scheme, source and customer
 * verification) plus a masked account number string. All four fields start null and change only
 * through setters, which store values as given. This class applies no masking of its own, so
 * maskedAccountNumber holds exactly the string the caller passes in.
 */
package io.sydatra.payserver.bridge.model.message.transaction;

import io.mpos.paymentdetails.PaymentDetailsCustomerVerification;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;

/**
 * How the transaction was paid: scheme, source, customer verification and masked account number.
 */
public class PaymentDetailsData {
    /**
     * Uses the same SDK scheme type as CardDetailsData.scheme, so both classes can carry the same
     * value.
     */
    private PaymentDetailsScheme scheme;
    private PaymentDetailsSource source;
    private PaymentDetailsCustomerVerification customerVerification;
    private String maskedAccountNumber;

    public PaymentDetailsScheme getScheme() {
        return scheme;
    }

    public void setScheme(PaymentDetailsScheme scheme) {
        this.scheme = scheme;
    }

    public PaymentDetailsSource getSource() {
        return source;
    }

    public void setSource(PaymentDetailsSource source) {
        this.source = source;
    }

    public PaymentDetailsCustomerVerification getCustomerVerification() {
        return customerVerification;
    }

    public void setCustomerVerification(PaymentDetailsCustomerVerification customerVerification) {
        this.customerVerification = customerVerification;
    }

    public String getMaskedAccountNumber() {
        return maskedAccountNumber;
    }

    public void setMaskedAccountNumber(String maskedAccountNumber) {
        this.maskedAccountNumber = maskedAccountNumber;
    }

    @Override
    public String toString() {
        // Prints maskedAccountNumber exactly as stored, unquoted.
        return "PaymentDetailsData{" +
                "scheme=" + scheme +
                ", source=" + source +
                ", customerVerification=" + customerVerification +
                ", maskedAccountNumber=" + maskedAccountNumber +
                '}';
    }
}
