/*
 * Keeps what is known about one card payment (scheme, source, customer verification, fallback
 * flags, workflow type) together with a synchronized key/value data map. The ICC, magstripe,
 * wallet and signature wrapper classes are built around an instance to read or merge
 * source-specific values. mergeWithPaymentDetails first fills this object's scalar fields from
 * another instance and then picks a wrapper by this object's resulting source. The source
 * therefore has to be settled before the wrapper merge runs. getMaskedAccountNumber chooses a
 * wrapper by source in the same way.
 */
package io.mpos.shared.paymentdetails;

import io.mpos.transactions.TransactionWorkflowType;
import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.paymentdetails.PaymentDetailsCustomerVerification;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DefaultPaymentDetails implements PaymentDetails {

    private PaymentDetailsScheme mScheme;
    private PaymentDetailsSource mSource;
    private PaymentDetailsCustomerVerificationDetailed mCustomerVerificationDetailed;
    /**
     * Collections.synchronizedMap makes single calls lock the map, but copying or iterating still
     * needs an explicit lock on the map object, as applyOtherPaymentDetails does for the other
     * instance's map.
     */
    private Map<String, Object> mData = Collections.synchronizedMap(new HashMap<String, Object>());
    private boolean mFallback;
    private boolean manualApplicationSelection;
    private TransactionWorkflowType workflowType = TransactionWorkflowType.UNKNOWN;
    private PaymentDetailsFallbackReason mFallbackReason;

    /**
     * Every enum field starts as UNKNOWN, which is the value mergeWithPaymentDetails treats as
     * "not yet known" for source and scheme.
     */
    public DefaultPaymentDetails() {
        mScheme = PaymentDetailsScheme.UNKNOWN;
        mSource = PaymentDetailsSource.UNKNOWN;
        mCustomerVerificationDetailed = PaymentDetailsCustomerVerificationDetailed.UNKNOWN;
        mFallbackReason = PaymentDetailsFallbackReason.UNKNOWN;
    }

    /**
     * Unlike the public constructor, this one leaves mFallbackReason null.
     */
    DefaultPaymentDetails(PaymentDetailsScheme scheme,
                          PaymentDetailsSource source,
                          PaymentDetailsCustomerVerificationDetailed customerVerificationDetailed) {
        mScheme = scheme;
        mSource = source;
        mCustomerVerificationDetailed = customerVerificationDetailed;
    }

    public void mergeWithPaymentDetails(PaymentDetails otherPaymentDetails) {
        // The cast throws ClassCastException for any other PaymentDetails implementation.
        DefaultPaymentDetails other = (DefaultPaymentDetails) otherPaymentDetails;

        // Source and scheme are taken from the other instance only while this one's value is still
        // UNKNOWN. If this has ICC and the other has MAGNETIC_STRIPE, ICC is kept.
        if (other.getSource() != null && mSource == PaymentDetailsSource.UNKNOWN) {
            mSource = other.getSource();
        }
        if (other.getScheme() != null && mScheme == PaymentDetailsScheme.UNKNOWN) {
            mScheme = other.getScheme();
        }

        // Customer verification works differently: any non-null value from the other instance
        // overwrites the current one.
        if (other.getCustomerVerificationDetailed() != null) {
            mCustomerVerificationDetailed = other.getCustomerVerificationDetailed();
        }

        // The signature data merge runs only when the verification that results from the step
        // above requires a signature.
        if (mCustomerVerificationDetailed != null && mCustomerVerificationDetailed.requiresSignature()) {
            PaymentDetailsSignatureWrapper signatureWrapper = new PaymentDetailsSignatureWrapper(this);
            PaymentDetailsSignatureWrapper otherSignatureWrapper = new PaymentDetailsSignatureWrapper(other);
            signatureWrapper.mergeWithPaymentDetailsSignatureWrapper(otherSignatureWrapper);
        }

        // The source checked here may have just been copied from the other instance. At most one
        // branch runs, and a source outside the three groups (for example UNKNOWN) merges no card
        // data.
        if (sourceHasIccData()) {
            PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(this);
            PaymentDetailsIccWrapper otherIccWrapper = new PaymentDetailsIccWrapper(other);
            iccWrapper.mergeWithPaymentDetailsICCWrapper(otherIccWrapper);
        } else if (sourceHasMagstripeData()) {
            PaymentDetailsMagstripeWrapper magstripeWrapper = new PaymentDetailsMagstripeWrapper(this);
            PaymentDetailsMagstripeWrapper otherMagstripeWrapper = new PaymentDetailsMagstripeWrapper(other);
            magstripeWrapper.mergeWithPaymentDetailsMagstripeWrapper(otherMagstripeWrapper);
        } else if (sourceIsWallet()) {
            PaymentDetailsWalletWrapper walletWrapper = new PaymentDetailsWalletWrapper(this);
            PaymentDetailsWalletWrapper otherWalletWrapper = new PaymentDetailsWalletWrapper(other);
            walletWrapper.mergeWithPaymentDetailsWalletWrapper(otherWalletWrapper);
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
        if (mCustomerVerificationDetailed != null) {
            return mCustomerVerificationDetailed.getCustomerVerification();
        } else {
            return null;
        }
    }

    @Override
    public String getMaskedAccountNumber() {
        // Switching on a null enum would throw NullPointerException, so null is handled first.
        if (mSource == null) {
            return null;
        }

        // These case groups match sourceHasIccData, sourceHasMagstripeData and sourceIsWallet, so
        // NFC_MAGSTRIPE is read through the ICC wrapper, not the magstripe wrapper.
        switch (mSource) {
            case ICC:
            case NFC_ICC:
            case NFC_MAGSTRIPE:
                PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(this);
                return iccWrapper.getIccInformation() == null ? null : iccWrapper.getIccInformation().getMaskedAccountNumber();
            case MAGNETIC_STRIPE_FALLBACK:
            case MAGNETIC_STRIPE:
                PaymentDetailsMagstripeWrapper magstripeWrapper = new PaymentDetailsMagstripeWrapper(this);
                return magstripeWrapper.getMagstripeInformation() == null ? null : magstripeWrapper.getMagstripeInformation().getMaskedAccountNumber();
            case BARCODE:
            case QR_CODE:
                PaymentDetailsWalletWrapper walletWrapper = new PaymentDetailsWalletWrapper(this);
                return walletWrapper.getAccountNumber();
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
     * Unlike mergeWithPaymentDetails, this replaces source, scheme and verification
     * unconditionally, even with null or UNKNOWN. Data entries are added, and keys that the other
     * map lacks stay in place.
     */
    public void applyOtherPaymentDetails(DefaultPaymentDetails otherPaymentDetails) {

        mSource = otherPaymentDetails.getSource();
        mScheme = otherPaymentDetails.getScheme();
        mCustomerVerificationDetailed = otherPaymentDetails.getCustomerVerificationDetailed();

        Map<String, Object> data = otherPaymentDetails.getData();
        if (data == null) {
            return;
        }

        // The copy is made while holding the other map's lock, because copying iterates it. putAll
        // then runs afterwards, so both locks are never held at once.
        synchronized (data) {
            data = new HashMap<String, Object>(data);
        }
        // Keys present in both maps take the other instance's value.
        mData.putAll(data);
    }

    public PaymentDetailsFallbackReason getFallbackReason() {
        return mFallbackReason;
    }

    public void setFallbackReason(PaymentDetailsFallbackReason fallbackReason) {
        mFallbackReason = fallbackReason;
    }

    public boolean sourceHasIccData() {
        // NFC_MAGSTRIPE counts as ICC data here, so merges and account-number lookups for it go
        // through the ICC wrapper.
        return mSource == PaymentDetailsSource.ICC || mSource == PaymentDetailsSource.NFC_ICC || mSource == PaymentDetailsSource.NFC_MAGSTRIPE;
    }

    public boolean sourceHasMagstripeData() {
        return mSource == PaymentDetailsSource.MAGNETIC_STRIPE || mSource == PaymentDetailsSource.MAGNETIC_STRIPE_FALLBACK;
    }

    public boolean sourceIsWallet() {
        return mSource == PaymentDetailsSource.BARCODE || mSource == PaymentDetailsSource.QR_CODE;
    }

    public boolean sourceIsNfc() {
        // Every source that returns true here also returns true from sourceHasIccData.
        return mSource == PaymentDetailsSource.NFC_ICC || mSource == PaymentDetailsSource.NFC_MAGSTRIPE;
    }

    public boolean getManualApplicationSelection() {
        return manualApplicationSelection;
    }

    public void setManualApplicationSelection(boolean manualApplicationSelection) {
        this.manualApplicationSelection = manualApplicationSelection;
    }

    public TransactionWorkflowType getWorkflowType() {
        return workflowType;
    }

    public void setWorkflowType(TransactionWorkflowType workflowType) {
        this.workflowType = workflowType;
    }
}
