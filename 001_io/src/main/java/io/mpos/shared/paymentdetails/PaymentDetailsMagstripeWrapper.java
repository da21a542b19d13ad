/*
 * Stores a scheme name and a MagstripeInformation in a DefaultPaymentDetails data map under fixed
 * keys, in the same pattern PaymentDetailsIccWrapper uses for chip data. Every wrapper over the
 * same details shares those entries.
 */
package io.mpos.shared.paymentdetails;

import io.mpos.paymentdetails.PaymentDetails;

public class PaymentDetailsMagstripeWrapper {

    private static final String KEY_MAGSTRIPE_MAGSTRIPE = "magstripe_payment_details_wrapper_magstripe";
    private static final String KEY_MAGSTRIPE_SCHEME = "magstripe_payment_details_wrapper_scheme";

    DefaultPaymentDetails wrappedDetails;

    /**
     * The cast throws ClassCastException for any other PaymentDetails type; a null reaches the
     * next constructor and is rejected there.
     */
    public PaymentDetailsMagstripeWrapper(PaymentDetails wrappedDetails) {
        this((DefaultPaymentDetails) wrappedDetails);
    }

    public PaymentDetailsMagstripeWrapper(DefaultPaymentDetails wrappedDetails) {
        if (wrappedDetails == null) {
            throw new IllegalArgumentException("wrappedDetails must not be null");
        }
        this.wrappedDetails = wrappedDetails;
    }

    /**
     * A non-null scheme name replaces this one. The MagstripeInformation is adopted by reference
     * when this side has none, after which both maps point at the same object, so later merges
     * into it show through both wrappers.
     */
    public void mergeWithPaymentDetailsMagstripeWrapper(PaymentDetailsMagstripeWrapper magstripeWrapper) {
        if (magstripeWrapper == null) {
            return;
        }
        if (magstripeWrapper.getSchemeName() != null) {
            this.setSchemeName(magstripeWrapper.getSchemeName());
        }
        if (magstripeWrapper.getMagstripeInformation() != null) {
            if (this.getMagstripeInformation() == null) {
                this.setMagstripeInformation(magstripeWrapper.getMagstripeInformation());
            } else {
                this.getMagstripeInformation().mergeWithMagstripeInformation(magstripeWrapper.getMagstripeInformation());
            }
        }

    }

    public String getSchemeName() {
        return (String) wrappedDetails.getData().get(KEY_MAGSTRIPE_SCHEME);
    }

    public void setSchemeName(String schemeName) {
        wrappedDetails.getData().put(KEY_MAGSTRIPE_SCHEME, schemeName);
    }

    public MagstripeInformation getMagstripeInformation() {
        return (MagstripeInformation) wrappedDetails.getData().get(KEY_MAGSTRIPE_MAGSTRIPE);
    }

    public void setMagstripeInformation(MagstripeInformation magstripeInformation) {
        wrappedDetails.getData().put(KEY_MAGSTRIPE_MAGSTRIPE, magstripeInformation);
    }

}
