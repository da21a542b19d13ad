/*
 * Holds what is known about a card payment: scheme, read source, detailed customer verification, a
 * fallback flag and reason, and a synchronized map of further data. Two methods update it from
 * another instance. mergeWithPaymentDetails fills only fields that are still UNKNOWN, then merges
 * card data through an ICC or magstripe wrapper chosen by the resulting source.
 * applyOtherPaymentDetails overwrites the three main fields and copies every data entry.
 * getMaskedAccountNumber reads the card number through the same wrappers, so the source must be
 * set for a number to be returned.
 */
package io.mpos.shared.paymentdetails;

import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.paymentdetails.PaymentDetailsCustomerVerification;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.provider.CardHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DefaultPaymentDetails implements PaymentDetails {

    private PaymentDetailsScheme mScheme;
    private PaymentDetailsSource mSource;
    private PaymentDetailsCustomerVerificationDetailed mCustomerVerificationDetailed;
    /**
     * Wrapped by Collections.synchronizedMap, so single calls are locked; iterating it requires
     * holding its monitor, as applyOtherPaymentDetails does for the map it copies.
     */
    private Map<String, Object> mData = Collections.synchronizedMap(new HashMap<String, Object>());
    private boolean mFallback;
    private PaymentDetailsFallbackReason mFallbackReason;

    public DefaultPaymentDetails() {
        super();
        mScheme = PaymentDetailsScheme.UNKNOWN;
        mSource = PaymentDetailsSource.UNKNOWN;
        mCustomerVerificationDetailed = PaymentDetailsCustomerVerificationDetailed.UNKNOWN;
        mFallbackReason = PaymentDetailsFallbackReason.UNKNOWN;
    }

    /**
     * Leaves the fallback reason null, unlike the no-argument constructor, which sets it to
     * UNKNOWN.
     */
    DefaultPaymentDetails(PaymentDetailsScheme type, PaymentDetailsSource source, PaymentDetailsCustomerVerificationDetailed cvm) {
        mScheme = type;
        mSource = source;
        mCustomerVerificationDetailed = cvm;
    }

    /**
     * details must be a DefaultPaymentDetails, otherwise the cast throws ClassCastException.
     * Source, scheme and verification are each taken from details only when this object's value is
     * UNKNOWN and the other's is non-null, so values already known here win.
     */
    public void mergeWithPaymentDetails(PaymentDetails details) {
        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) details;
        if (paymentDetails.getSource() != null && mSource == PaymentDetailsSource.UNKNOWN) {
            this.mSource = paymentDetails.getSource();
        }
        if (paymentDetails.getScheme() != null && mScheme == PaymentDetailsScheme.UNKNOWN) {
            this.mScheme = paymentDetails.getScheme();
        }
        if (paymentDetails.getCustomerVerificationDetailed() != null && mCustomerVerificationDetailed == PaymentDetailsCustomerVerificationDetailed.UNKNOWN) {
            this.mCustomerVerificationDetailed = paymentDetails.getCustomerVerificationDetailed();
        }

        // Merge payment information if available
        if (sourceHasICCData()) {
            PaymentDetailsIccWrapper thisWrapper = new PaymentDetailsIccWrapper(this);
            PaymentDetailsIccWrapper givenWrapper = new PaymentDetailsIccWrapper(paymentDetails);
            thisWrapper.mergeWithPaymentDetailsICCWrapper(givenWrapper);
        } else {
            PaymentDetailsMagstripeWrapper thisWrapper = new PaymentDetailsMagstripeWrapper(this);
            PaymentDetailsMagstripeWrapper newWrapper = new PaymentDetailsMagstripeWrapper(paymentDetails);
            thisWrapper.mergeWithPaymentDetailsMagstripeWrapper(newWrapper);
        }
    }

    @Override
    public PaymentDetailsScheme getScheme() {
        return mScheme;
    }

    @Override
    public PaymentDetailsSource getSource() {
        return mSource;
    }

    @Override
    public PaymentDetailsCustomerVerification getCustomerVerification() {
        return mCustomerVerificationDetailed != null ? mCustomerVerificationDetailed.getCustomerVerification() : null;
    }

    @Override
    public String getMaskedAccountNumber() {

        // Checked before the switch, because switching on a null enum throws NullPointerException.
        if(mSource == null) {
            return null;
        }

        // The chip and contactless sources read from ICC data, and the two magstripe sources from
        // magstripe data. Any other source, or missing card data, gives null. The number found is
        // passed through CardHelper's receipt masking before it is returned.
        switch (mSource) {
            case ICC:
            case NFC_ICC:
            case NFC_MAGSTRIPE:
                PaymentDetailsIccWrapper wrapper = new PaymentDetailsIccWrapper(this);
                if (wrapper.getIccInformation() == null) {
                    return null;
                }
                return CardHelper.maskedAccountNumberForReceiptFromAccountNumber(wrapper.getIccInformation().getMaskedAccountNumber());
            case MAGNETIC_STRIPE:
            case MAGNETIC_STRIPE_FALLBACK:
                PaymentDetailsMagstripeWrapper magstripeWrapper = new PaymentDetailsMagstripeWrapper(this);
                if (magstripeWrapper.getMagstripeInformation() == null) {
                    return null;
                }
                return CardHelper.maskedAccountNumberForReceiptFromAccountNumber(magstripeWrapper.getMagstripeInformation().getMaskedAccountNumber());
            default:
                return null;
        }
    }

    public Map<String, Object> getData() {
        return mData;
    }

    public boolean isFallback() {
        return mFallback;
    }

    public void setFallback(boolean fallback) {
        mFallback = fallback;
    }

    @Override
    public String toString() {
        return "DefaultPaymentDetails{" +
                "type=" + mScheme +
                ", mSource=" + mSource +
                ", mCustomerVerificationDetailed=" + mCustomerVerificationDetailed +
                ", mData=" + mData +
                '}';
    }

    public void setSource(PaymentDetailsSource source) {
        this.mSource = source;
    }

    public void setScheme(PaymentDetailsScheme scheme) {
        this.mScheme = scheme;
    }

    public PaymentDetailsCustomerVerificationDetailed getCustomerVerificationDetailed() {
        return mCustomerVerificationDetailed;
    }

    public void setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed customerVerificationDetailed) {
        this.mCustomerVerificationDetailed = customerVerificationDetailed;
    }

    /**
     * Overwrites source, scheme and verification with the other object's values, even when those
     * are null or UNKNOWN. Data entries are added or replaced, keys present only here are kept,
     * and the fallback fields are left as they are.
     */
    public void applyOtherPaymentDetails(DefaultPaymentDetails newPaymentDetails) {
        this.mSource = newPaymentDetails.getSource();
        this.mScheme = newPaymentDetails.getScheme();
        this.mCustomerVerificationDetailed = newPaymentDetails.getCustomerVerificationDetailed();
        Map<String, Object> data = newPaymentDetails.getData();
        if (data == null) {
            return;
        }
        Map<String, Object> snapshot;
        // A synchronizedMap locks on itself, so holding its monitor stops other threads from
        // changing it while the snapshot is copied. The copy then lets entries be put without
        // holding that lock.
        synchronized (data) {
            snapshot = new HashMap<String, Object>(data);
        }
        Set<String> keySet = snapshot.keySet();
        for (String key : keySet) {
            this.mData.put(key, snapshot.get(key));
        }
    }

    public PaymentDetailsFallbackReason getFallbackReason() {
        return mFallbackReason;
    }

    public void setFallbackReason(PaymentDetailsFallbackReason fallbackReason) {
        this.mFallbackReason = fallbackReason;
    }

    /**
     * Comparing from the constant side makes a null source return false. The same three sources
     * take the ICC branch in getMaskedAccountNumber.
     */
    public boolean sourceHasICCData() {
        return PaymentDetailsSource.ICC.equals(mSource)
                || PaymentDetailsSource.NFC_ICC.equals(mSource)
                || PaymentDetailsSource.NFC_MAGSTRIPE.equals(mSource);
    }
}
