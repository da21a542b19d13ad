/*
 * Refines the public PaymentDetailsCustomerVerification values by telling offline plaintext,
 * offline enciphered and online PIN apart. Each constant carries the coarse value it collapses to.
 * Two switch-based predicates answer whether a signature is needed and whether the PIN was checked
 * offline.
 */
package io.mpos.shared.paymentdetails;

import io.mpos.paymentdetails.PaymentDetailsCustomerVerification;

public enum PaymentDetailsCustomerVerificationDetailed {

    UNKNOWN(PaymentDetailsCustomerVerification.UNKNOWN),
    NONE(PaymentDetailsCustomerVerification.NONE),
    SIGNATURE(PaymentDetailsCustomerVerification.SIGNATURE),
    /**
     * All three PIN kinds collapse to PIN and both PIN-with-signature kinds collapse to
     * PIN_AND_SIGNATURE, so the coarse value alone cannot tell online from offline PIN.
     */
    PIN_OFFLINE_PLAINTEXT(PaymentDetailsCustomerVerification.PIN),
    PIN_OFFLINE_PLAINTEXT_AND_SIGNATURE(PaymentDetailsCustomerVerification.PIN_AND_SIGNATURE),
    PIN_OFFLINE_ENCIPHERED(PaymentDetailsCustomerVerification.PIN),
    PIN_OFFLINE_ENCIPHERED_AND_SIGNATURE(PaymentDetailsCustomerVerification.PIN_AND_SIGNATURE),
    PIN_ONLINE(PaymentDetailsCustomerVerification.PIN),
    CUSTOMER_DEVICE(PaymentDetailsCustomerVerification.CUSTOMER_DEVICE);

    /**
     * Fixed at construction; it is the coarse value returned by getCustomerVerification.
     */
    private PaymentDetailsCustomerVerification mCustomerVerification;

    PaymentDetailsCustomerVerificationDetailed(final PaymentDetailsCustomerVerification customerVerification) {
        mCustomerVerification = customerVerification;
    }

    public final PaymentDetailsCustomerVerification getCustomerVerification() {
        return mCustomerVerification;
    }

    /**
     * True only for SIGNATURE, PIN_OFFLINE_PLAINTEXT_AND_SIGNATURE and
     * PIN_OFFLINE_ENCIPHERED_AND_SIGNATURE; a constant added without a case falls through to the
     * false default.
     */
    public final boolean requiresSignature() {
        boolean result = false;
        switch (this) {
            case UNKNOWN:
                result = false;
                break;
            case NONE:
                result = false;
                break;
            case SIGNATURE:
                result = true;
                break;
            case PIN_ONLINE:
                result = false;
                break;
            case PIN_OFFLINE_PLAINTEXT:
                result = false;
                break;
            case PIN_OFFLINE_PLAINTEXT_AND_SIGNATURE:
                result = true;
                break;
            case PIN_OFFLINE_ENCIPHERED:
                result = false;
                break;
            case PIN_OFFLINE_ENCIPHERED_AND_SIGNATURE:
                result = true;
                break;
            case CUSTOMER_DEVICE:
                result = false;
                break;
        }
        return result;
    }

    /**
     * True only for the four PIN_OFFLINE_ kinds. PIN_ONLINE maps to PIN yet returns false, and
     * this distinction is what the method adds over getCustomerVerification.
     */
    public final boolean isOfflinePin() {
        boolean result = false;
        switch (this) {
            case UNKNOWN:
                result = false;
                break;
            case NONE:
                result = false;
                break;
            case SIGNATURE:
                result = false;
                break;
            case PIN_ONLINE:
                result = false;
                break;
            case PIN_OFFLINE_PLAINTEXT:
                result = true;
                break;
            case PIN_OFFLINE_PLAINTEXT_AND_SIGNATURE:
                result = true;
                break;
            case PIN_OFFLINE_ENCIPHERED:
                result = true;
                break;
            case PIN_OFFLINE_ENCIPHERED_AND_SIGNATURE:
                result = true;
                break;
            case CUSTOMER_DEVICE:
                result = false;
                break;
        }
        return result;
    }

}
