/*
 * Carries the details of one payment: scheme, source, workflow type, customer verification,
 * fallback state, bypassed verification methods, and a synchronized string-keyed map that holds
 * source-specific data. Wrapper classes for magstripe, ICC, manual input, signature and
 * alternative payment methods read and write their own keys in that shared map rather than holding
 * fields here. mergeWithPaymentDetails first fills or overwrites the common fields from another
 * instance and then picks a single wrapper by workflow and source to merge that map data, so the
 * merged workflow type decides which wrapper runs. toString prints a copy of the map with
 * blacklisted keys removed.
 */
package io.mpos.shared.paymentdetails;

import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.paymentdetails.PaymentDetailsCustomerVerification;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.transactions.TransactionWorkflowType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DefaultPaymentDetails implements PaymentDetails {
    /**
     * Keys in this set are removed from the copy of mData that toString prints; the live map keeps
     * them.
     */
    private static Set<String> blacklistedKeys = Collections.singleton("security_code_card_data_payment_details_wrapper");

    private PaymentDetailsScheme scheme;

    private PaymentDetailsSource source;

    private PaymentDetailsCustomerVerificationDetailed customerVerificationDetailed;

    private TransactionWorkflowType workflowType;
    private boolean fallback;

    private PaymentDetailsFallbackReason fallbackReason;

    private Set<BypassedVerificationMethod> bypassedVerificationMethods;

    private boolean manualApplicationSelection;

    /**
     * Every wrapper built on this instance stores its values here, so several wrappers over the
     * same details share and see each other's data.
     */
    private final Map<String, Object> mData;

    /**
     * Every enum field starts as UNKNOWN rather than null, which is what lets
     * mergeWithPaymentDetails treat UNKNOWN source or scheme as not yet known and fill them in.
     */
    public DefaultPaymentDetails() {
        super();
        scheme = PaymentDetailsScheme.UNKNOWN;
        source = PaymentDetailsSource.UNKNOWN;
        customerVerificationDetailed = PaymentDetailsCustomerVerificationDetailed.UNKNOWN;
        fallbackReason = PaymentDetailsFallbackReason.UNKNOWN;
        workflowType = TransactionWorkflowType.UNKNOWN;
        bypassedVerificationMethods = new HashSet<BypassedVerificationMethod>();
        manualApplicationSelection = false;
        mData = Collections.synchronizedMap(new HashMap<String, Object>());
    }

    /**
     * Unlike the public constructor, this one leaves fallbackReason null and takes the enum values
     * as given, so the UNKNOWN checks in mergeWithPaymentDetails match only when UNKNOWN is
     * actually passed.
     */
    DefaultPaymentDetails(PaymentDetailsScheme scheme,
                          PaymentDetailsSource source,
                          PaymentDetailsCustomerVerificationDetailed customerVerificationDetailed,
                          TransactionWorkflowType workflowType) {
        super();
        mData = Collections.synchronizedMap(new HashMap<String, Object>());
        this.scheme = scheme;
        this.source = source;
        this.customerVerificationDetailed = customerVerificationDetailed;
        this.workflowType = workflowType;
        bypassedVerificationMethods = new HashSet<BypassedVerificationMethod>();
        manualApplicationSelection = false;
    }

    /**
     * The argument must be a DefaultPaymentDetails, or the cast throws ClassCastException. Source
     * and scheme are taken from the other instance only while this one still has UNKNOWN, whereas
     * workflow type and customer verification are overwritten whenever the other has a non-null
     * value.
     */
    public void mergeWithPaymentDetails(PaymentDetails detailsToBeMerged) {
        DefaultPaymentDetails defaultDetailsToBeMerged = (DefaultPaymentDetails) detailsToBeMerged;

        if (defaultDetailsToBeMerged.getSource() != null && source == PaymentDetailsSource.UNKNOWN) {
            source = defaultDetailsToBeMerged.getSource();
        }
        if (defaultDetailsToBeMerged.getScheme() != null && scheme == PaymentDetailsScheme.UNKNOWN) {
            scheme = defaultDetailsToBeMerged.getScheme();
        }
        if (defaultDetailsToBeMerged.getWorkflowType() != null) {
            workflowType = defaultDetailsToBeMerged.getWorkflowType();
        }
        if (defaultDetailsToBeMerged.getCustomerVerificationDetailed() != null) {
            customerVerificationDetailed = defaultDetailsToBeMerged.getCustomerVerificationDetailed();
        }

        // The signature data is merged only when the verification in force after the step above
        // asks for a signature.
        if (customerVerificationDetailed != null && customerVerificationDetailed.requiresSignature()) {
            PaymentDetailsSignatureWrapper wrappedThis = new PaymentDetailsSignatureWrapper(this);
            PaymentDetailsSignatureWrapper wrappedOther = new PaymentDetailsSignatureWrapper(defaultDetailsToBeMerged);
            wrappedThis.mergeWithPaymentDetailsSignatureWrapper(wrappedOther);
        }

        // The bypassed methods are kept as a set, so methods present in both instances appear once
        // after the merge.
        if (defaultDetailsToBeMerged.getBypassedVerificationMethods() != null) {
            bypassedVerificationMethods.addAll(defaultDetailsToBeMerged.getBypassedVerificationMethods());
        }

        // Only the first matching branch merges wrapper data, and the alternative payment method
        // is checked first. For example, if this instance has source MANUAL and workflow UNKNOWN
        // and the other has workflow MOTO, the workflow was already copied at the earlier step, so
        // isMoto is true and the manual input wrapper runs.
        if (isAlternativePaymentMethod()) {
            PaymentDetailsAlternativePaymentMethodWrapper wrappedThis = new PaymentDetailsAlternativePaymentMethodWrapper(this);
            PaymentDetailsAlternativePaymentMethodWrapper wrappedOther = new PaymentDetailsAlternativePaymentMethodWrapper(defaultDetailsToBeMerged);
            wrappedThis.mergeWithPaymentDetailsAlternativePaymentMethodWrapper(wrappedOther);
        }
        else if (isMoto() || sourceHasManualData()) {
            PaymentDetailsManualInputWrapper wrappedThis = new PaymentDetailsManualInputWrapper(this);
            PaymentDetailsManualInputWrapper wrappedOther = new PaymentDetailsManualInputWrapper(defaultDetailsToBeMerged);
            wrappedThis.mergeWithPaymentsManualWrapper(wrappedOther);
        }
        else if (sourceHasMagstripeData()) {
            PaymentDetailsMagstripeWrapper wrappedThis = new PaymentDetailsMagstripeWrapper(this);
            PaymentDetailsMagstripeWrapper wrappedOther = new PaymentDetailsMagstripeWrapper(defaultDetailsToBeMerged);
            wrappedThis.mergeWithPaymentDetailsMagstripeWrapper(wrappedOther);
        }
        else if (sourceHasIccData()) {
            PaymentDetailsIccWrapper wrappedThis = new PaymentDetailsIccWrapper(this);
            PaymentDetailsIccWrapper wrappedOther = new PaymentDetailsIccWrapper(defaultDetailsToBeMerged);
            wrappedThis.mergeWithPaymentDetailsICCWrapper(wrappedOther);
        }
    }

    @Override
    public PaymentDetailsScheme getScheme() {
        return scheme;
    }

    @Override
    public PaymentDetailsSource getSource() {
        return source;
    }

    @Override
    public PaymentDetailsCustomerVerification getCustomerVerification() {
        if (customerVerificationDetailed != null) {
            return customerVerificationDetailed.getCustomerVerification();
        }

        return null;
    }

    public Set<BypassedVerificationMethod> getBypassedVerificationMethods() {
        return bypassedVerificationMethods;
    }

    public void addBypassedVerificationMethods(Collection<BypassedVerificationMethod> additionalBypassedVerificationMethods) {
        this.bypassedVerificationMethods.addAll(additionalBypassedVerificationMethods);
    }

    /**
     * Picks the wrapper that matches the source and reads its masked number from mData. For
     * example, QR_CODE goes to the alternative payment method wrapper, and ICC goes to the ICC
     * wrapper, which returns null when it has no ICC information. For MANUAL the workflow type
     * then chooses between manual input and alternative payment method. Any other source gives
     * null.
     */
    @Override
    public String getMaskedAccountNumber() {
        if (source == null) {
            return null;
        }

        switch (source) {
            case BARCODE:
            case QR_CODE:
                return new PaymentDetailsAlternativePaymentMethodWrapper(this).getMaskedAccountNumber();
            case MAGNETIC_STRIPE:
            case MAGNETIC_STRIPE_FALLBACK:
                PaymentDetailsMagstripeWrapper wrapper = new PaymentDetailsMagstripeWrapper(this);
                if (wrapper.getMagstripeInformation() == null) {
                    return null;
                }
                return wrapper.getMagstripeInformation().getMaskedAccountNumber();
            case ICC:
            case NFC_ICC:
            case NFC_MAGSTRIPE:
                PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(this);
                if (iccWrapper.getIccInformation() == null) {
                    return null;
                }
                return iccWrapper.getIccInformation().getMaskedAccountNumber();

            case MANUAL:
                switch (workflowType) {
                    case MOTO:
                    case GIFT_CARD:
                        return new PaymentDetailsManualInputWrapper(this).getMaskedAccountNumber();
                    case ALTERNATIVE_PAYMENT_METHOD:
                        return new PaymentDetailsAlternativePaymentMethodWrapper(this).getMaskedAccountNumber();
                    default:
                        return null;
                }

            default:
                return null;

        }
    }

    /**
     * Returns the live synchronized map rather than a copy, so changes made by the caller or by
     * wrappers show up here. Iterating over it needs a block synchronized on the map.
     */
    public Map<String, Object> getData() {
        return mData;
    }

    public boolean isFallback() {
        return fallback;
    }

    public void setFallback(final boolean isFallback) {
        fallback = isFallback;
    }

    @Override
    public String toString() {
        //Do not show sensitive payment data.
        final Map<String, Object> mSafeData = excludeSensitiveData();

        return "DefaultPaymentDetails{" +
                "scheme=" + scheme +
                ", source=" + source +
                ", customerVerificationDetailed=" + customerVerificationDetailed +
                ", mData=" + mSafeData +
                ", workflowType=" + workflowType +
                '}';
    }

    /**
     * The copy is made while holding the map's lock, so a concurrent put cannot disturb the
     * iteration inside the HashMap copy constructor.
     */
    private Map<String, Object> excludeSensitiveData() {
        Map<String, Object> mSafeData;
        synchronized (mData) {
            mSafeData = new HashMap<String, Object>(mData);
            for (final String key : blacklistedKeys) {
                mSafeData.remove(key);
            }
        }
        return mSafeData;
    }

    public void setSource(final PaymentDetailsSource source) {
        this.source = source;
    }

    public void setScheme(final PaymentDetailsScheme scheme) {
        this.scheme = scheme;
    }

    public PaymentDetailsCustomerVerificationDetailed getCustomerVerificationDetailed() {
        return this.customerVerificationDetailed;
    }

    public void setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed customerVerificationDetailed) {
        this.customerVerificationDetailed = customerVerificationDetailed;
    }

    /**
     * Source, scheme and customer verification are replaced outright, even when the other instance
     * holds null or UNKNOWN. Fallback can only be switched on here, never cleared. Workflow type,
     * bypassed methods and manual application selection stay as they were.
     */
    public void applyOtherPaymentDetails(final DefaultPaymentDetails paymentDetails) {
        this.source = paymentDetails.getSource();
        this.scheme = paymentDetails.getScheme();

        if (paymentDetails.isFallback()) {
            this.fallback = true;
            this.fallbackReason = paymentDetails.getFallbackReason();
        }

        this.customerVerificationDetailed = paymentDetails.getCustomerVerificationDetailed();
        final Map<String, Object> data = paymentDetails.getData();
        if (data == null) {
            return;
        }

        // Entries are copied over on top of this map: a shared key takes the other instance's
        // value, and keys that only this instance has remain.
        final Set<String> keySet = data.keySet();
        for (final String key : keySet) {
            mData.put(key, data.get(key));
        }
    }

    public PaymentDetailsFallbackReason getFallbackReason() {
        return fallbackReason;
    }

    public void setFallbackReason(PaymentDetailsFallbackReason fallbackReason) {
        this.fallbackReason = fallbackReason;
    }

    /**
     * NFC_MAGSTRIPE counts as ICC data here, matching the ICC branch in getMaskedAccountNumber.
     */
    public boolean sourceHasIccData() {
        return source == PaymentDetailsSource.ICC || source == PaymentDetailsSource.NFC_ICC || source == PaymentDetailsSource.NFC_MAGSTRIPE;
    }

    public boolean sourceHasMagstripeData() {
        return source == PaymentDetailsSource.MAGNETIC_STRIPE || source == PaymentDetailsSource.MAGNETIC_STRIPE_FALLBACK;
    }

    public boolean sourceHasManualData() {
        return source == PaymentDetailsSource.MANUAL;
    }

    public boolean isAlternativePaymentMethod() {
        return workflowType == TransactionWorkflowType.ALTERNATIVE_PAYMENT_METHOD;
    }

    public boolean isMoto() {
        return workflowType == TransactionWorkflowType.MOTO;
    }

    public boolean isGiftCard() {
        return workflowType == TransactionWorkflowType.GIFT_CARD;
    }

    public boolean sourceIsNfc() {
        return source == PaymentDetailsSource.NFC_ICC || source == PaymentDetailsSource.NFC_MAGSTRIPE;
    }

    public TransactionWorkflowType getWorkflowType() {
        return workflowType;
    }

    public void setWorkflowType(TransactionWorkflowType workflowType) {
        this.workflowType = workflowType;
    }

    public boolean getManualApplicationSelection() {
        return manualApplicationSelection;
    }

    public void setManualApplicationSelection(boolean manualApplicationSelection) {
        this.manualApplicationSelection = manualApplicationSelection;
    }
}
