/*
 * Holds what is known about one payment (scheme, source, detailed cardholder verification,
 * transaction workflow type, fallback flag and reason) plus a synchronized map of extra data, and
 * lets two such records be combined. mergeWithPaymentDetails fills gaps from another instance. It
 * then hands category-specific data to the signature wrapper and to one ICC, magstripe, MOTO or
 * alternative-payment-method wrapper, chosen by this object's source and workflow type.
 * getMaskedAccountNumber uses the same source and workflow values to pick the wrapper that
 * answers. applyOtherPaymentDetails instead overwrites the core fields and copies every data entry
 * across.
 */
package io.mpos.shared.paymentdetails;

import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.paymentdetails.PaymentDetailsCustomerVerification;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.transactions.TransactionWorkflowType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DefaultPaymentDetails implements PaymentDetails {

    private PaymentDetailsScheme mScheme;
    private PaymentDetailsSource mSource;
    private PaymentDetailsCustomerVerificationDetailed mCustomerVerificationDetailed;
    private TransactionWorkflowType mWorkflowType;
    private boolean mFallback;
    private PaymentDetailsFallbackReason mFallbackReason;
    /**
     * Both constructors create this as a synchronized HashMap, so single get and put calls from
     * several threads are serialized; getData returns this same map, not a copy.
     */
    private Map<String, Object> mData;

    /**
     * Every enum field starts as UNKNOWN because mergeWithPaymentDetails fills source and scheme
     * only while they are UNKNOWN; mFallback starts false.
     */
    public DefaultPaymentDetails() {
        mData = Collections.synchronizedMap(new HashMap());
        mScheme = PaymentDetailsScheme.UNKNOWN;
        mSource = PaymentDetailsSource.UNKNOWN;
        mCustomerVerificationDetailed = PaymentDetailsCustomerVerificationDetailed.UNKNOWN;
        mFallbackReason = PaymentDetailsFallbackReason.UNKNOWN;
        mWorkflowType = TransactionWorkflowType.UNKNOWN;
    }

    /**
     * Package-private, it stores the four values as given; mFallbackReason is left null rather
     * than UNKNOWN, so getFallbackReason returns null for instances built this way until it is
     * set.
     */
    DefaultPaymentDetails(PaymentDetailsScheme scheme, PaymentDetailsSource source,
                          PaymentDetailsCustomerVerificationDetailed customerVerification,
                          TransactionWorkflowType workflowType) {
        mData = Collections.synchronizedMap(new HashMap());
        mScheme = scheme;
        mSource = source;
        mCustomerVerificationDetailed = customerVerification;
        mWorkflowType = workflowType;
    }

    /**
     * The argument must be a DefaultPaymentDetails, or the cast throws ClassCastException. Source
     * and scheme are adopted only while ours is UNKNOWN, so existing values win: with our source
     * MANUAL and the other's ICC, MANUAL stays. Workflow type and verification are taken whenever
     * the other's is non-null, so the other's values win there.
     */
    public void mergeWithPaymentDetails(PaymentDetails paymentDetails) {
        DefaultPaymentDetails paymentDetailsToMerge = (DefaultPaymentDetails) paymentDetails;
        if (paymentDetailsToMerge.getSource() != null && mSource == PaymentDetailsSource.UNKNOWN) {
            mSource = paymentDetailsToMerge.getSource();
        }

        if (paymentDetailsToMerge.getScheme() != null && mScheme == PaymentDetailsScheme.UNKNOWN) {
            mScheme = paymentDetailsToMerge.getScheme();
        }

        if (paymentDetailsToMerge.getWorkflowType() != null) {
            mWorkflowType = paymentDetailsToMerge.getWorkflowType();
        }

        if (paymentDetailsToMerge.getCustomerVerificationDetailed() != null) {
            mCustomerVerificationDetailed = paymentDetailsToMerge.getCustomerVerificationDetailed();
        }

        // This runs after verification has been merged, so signature data is combined whenever the
        // resulting verification requires a signature, even if only the other object supplied that
        // verification.
        if (mCustomerVerificationDetailed != null && mCustomerVerificationDetailed.requiresSignature())
            new PaymentDetailsSignatureWrapper(this).mergeWithPaymentDetailsSignatureWrapper(
                    new PaymentDetailsSignatureWrapper(paymentDetailsToMerge));

        // The branch is chosen from our merged source and workflow type, and at most one runs in
        // this order, so an ICC source with a MOTO workflow merges ICC data only.
        if (sourceHasIccData()) {
            new PaymentDetailsIccWrapper(this).mergeWithPaymentDetailsICCWrapper(new PaymentDetailsIccWrapper(paymentDetailsToMerge));
        } else if (sourceHasMagstripeData()) {
            new PaymentDetailsMagstripeWrapper(this).mergeWithPaymentDetailsMagstripeWrapper(new PaymentDetailsMagstripeWrapper(paymentDetailsToMerge));
        } else if (sourceIsMoto()) {
            new PaymentDetailsMotoWrapper(this).mergeWithPaymentsMotoWrapper(new PaymentDetailsMotoWrapper(paymentDetailsToMerge));
        } else if (sourceIsAlternativeMethodPayment()) {
            new PaymentDetailsAlternativePaymentMethodWrapper(this).mergeWithPaymentDetailsAlternativePaymentMethodWrapper(new PaymentDetailsAlternativePaymentMethodWrapper(paymentDetailsToMerge));
        }
    }

    public PaymentDetailsScheme getScheme() {
        return mScheme;
    }

    public PaymentDetailsSource getSource() {
        return mSource;
    }

    /**
     * Reduces the detailed verification to the coarser PaymentDetailsCustomerVerification, or
     * returns null when no detailed value is set.
     */
    @Override
    public PaymentDetailsCustomerVerification getCustomerVerification() {
        if (mCustomerVerificationDetailed != null) {
            return mCustomerVerificationDetailed.getCustomerVerification();
        } else {
            return null;
        }
    }

    @Override
    public String getMaskedAccountNumber() {
        if (mSource == null) {
            return null;
        }

        switch (mSource) {
            case MANUAL:
                // A MANUAL source has no card read, so the workflow type decides: MOTO asks the
                // MOTO wrapper for a masked number, an alternative payment method gives that
                // wrapper's account number, and anything else gives null.
                switch (mWorkflowType) {
                    case MOTO:
                        return new PaymentDetailsMotoWrapper(this).getMaskedAccountNumber();
                    case ALTERNATIVE_PAYMENT_METHOD:
                        return new PaymentDetailsAlternativePaymentMethodWrapper(this).getAccountNumber();
                    default:
                        return null;
                }
            // NFC_MAGSTRIPE reads through the ICC wrapper, matching sourceHasIccData; the result
            // is null when no ICC information is stored.
            case ICC:
            case NFC_ICC:
            case NFC_MAGSTRIPE:
                PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(this);
                if (iccWrapper.getIccInformation() == null) {
                    return null;
                }
                return iccWrapper.getIccInformation().getMaskedAccountNumber();
            case MAGNETIC_STRIPE:
            case MAGNETIC_STRIPE_FALLBACK:
                PaymentDetailsMagstripeWrapper magstripeWrapper = new PaymentDetailsMagstripeWrapper(this);
                if (magstripeWrapper.getMagstripeInformation() == null) {
                    return null;
                }
                return magstripeWrapper.getMagstripeInformation().getMaskedAccountNumber();
            // Barcode and QR sources return the alternative payment method account number whatever
            // the workflow type is.
            case BARCODE:
            case QR_CODE:
                return new PaymentDetailsAlternativePaymentMethodWrapper(this).getAccountNumber();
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

    /**
     * The fallback flag and fallback reason are not included.
     */
    @Override
    public String toString() {
        return "DefaultPaymentDetails{" +
                "mScheme=" + mScheme +
                ", mSource=" + mSource +
                ", mCustomerVerificationDetailed=" + mCustomerVerificationDetailed +
                ", mData=" + mData +
                ", mWorkflowType=" + mWorkflowType +
                '}';
    }

    public void setSource(PaymentDetailsSource source) {
        mSource = source;
    }

    public void setScheme(PaymentDetailsScheme scheme) {
        mScheme = scheme;
    }

    public PaymentDetailsCustomerVerificationDetailed getCustomerVerificationDetailed() {
        return mCustomerVerificationDetailed;
    }

    public void setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed customerVerificationDetailed) {
        mCustomerVerificationDetailed = customerVerificationDetailed;
    }

    /**
     * Unlike mergeWithPaymentDetails, this overwrites source, scheme and verification
     * unconditionally, even with null or UNKNOWN; workflow type and the fallback fields are kept.
     */
    public void applyOtherPaymentDetails(DefaultPaymentDetails paymentDetails) {
        mSource = paymentDetails.getSource();
        mScheme = paymentDetails.getScheme();
        mCustomerVerificationDetailed = paymentDetails.getCustomerVerificationDetailed();

        Map<String, Object> data = paymentDetails.getData();
        if (data == null)
            return;

        // Entries are copied one by one into our existing map, so keys in the other map replace
        // ours and keys only in ours survive; a null data map returns earlier, after the three
        // fields are already set.
        Set<String> keys = data.keySet();
        for (String key : keys) {
            mData.put(key, data.get(key));
        }
    }

    public PaymentDetailsFallbackReason getFallbackReason() {
        return mFallbackReason;
    }

    public void setFallbackReason(PaymentDetailsFallbackReason fallbackReason) {
        mFallbackReason = fallbackReason;
    }

    /**
     * NFC_MAGSTRIPE counts as ICC data here, so both merging and getMaskedAccountNumber route it
     * through the ICC wrapper.
     */
    public boolean sourceHasIccData() {
        return mSource == PaymentDetailsSource.ICC || mSource == PaymentDetailsSource.NFC_ICC
                || mSource == PaymentDetailsSource.NFC_MAGSTRIPE;
    }

    public boolean sourceHasMagstripeData() {
        return mSource == PaymentDetailsSource.MAGNETIC_STRIPE || mSource == PaymentDetailsSource.MAGNETIC_STRIPE_FALLBACK;
    }

    /**
     * This is decided by workflow type, not source, so it can be true for any source; in
     * mergeWithPaymentDetails it matters only when the source is neither ICC nor magstripe.
     */
    public boolean sourceIsAlternativeMethodPayment() {
        return mWorkflowType == TransactionWorkflowType.ALTERNATIVE_PAYMENT_METHOD;
    }

    public boolean sourceIsMoto() {
        return mWorkflowType == TransactionWorkflowType.MOTO;
    }

    public boolean sourceIsNfc() {
        return mSource == PaymentDetailsSource.NFC_ICC || mSource == PaymentDetailsSource.NFC_MAGSTRIPE;
    }

    public TransactionWorkflowType getWorkflowType() {
        return mWorkflowType;
    }

    public void setWorkflowType(TransactionWorkflowType workflowType) {
        this.mWorkflowType = workflowType;
    }
}
