/*
 * Holds card payment details: scheme, source, a detailed verification method and workflow type,
 * plus a shared key/value map. The signature, ICC, magstripe, manual-input and alternative-payment
 * wrapper classes are built around an instance to read and write data through it. Merging another
 * instance sets the top-level fields first, then picks a wrapper from the workflow type and source
 * to merge the data. The public constructor starts every enum field at UNKNOWN. toString leaves
 * out blacklisted data keys.
 */
package io.mpos.shared.paymentdetails;

import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.paymentdetails.PaymentDetailsCustomerVerification;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.transactions.TransactionWorkflowType;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DefaultPaymentDetails implements PaymentDetails {
    /**
     * Keys whose values are dropped from the map copy that toString prints; the stored data itself
     * is not changed.
     */
    private static Set<String> blackListedKeys;

    static {
        blackListedKeys = new HashSet<>(Arrays.asList("security_code_card_data_payment_details_wrapper"));
    }

    private PaymentDetailsScheme scheme;
    private PaymentDetailsSource source;
    private PaymentDetailsCustomerVerificationDetailed customerVerificationDetailed;

    private TransactionWorkflowType workflowType;
    private boolean fallback;
    private PaymentDetailsFallbackReason fallbackReason;
    private Set<PaymentDetailsCustomerVerificationDetailed> bypassedCustomerVerifications;

    /**
     * Backing store that the wrapper classes read and write through getData(). Single calls on it
     * are synchronized, but looping over its keys is not covered by that lock.
     */
    private Map<String, Object> mData = Collections.synchronizedMap(new HashMap<>());

    public DefaultPaymentDetails() {
        scheme = PaymentDetailsScheme.UNKNOWN;
        source = PaymentDetailsSource.UNKNOWN;
        customerVerificationDetailed = PaymentDetailsCustomerVerificationDetailed.UNKNOWN;
        fallbackReason = PaymentDetailsFallbackReason.UNKNOWN;
        workflowType = TransactionWorkflowType.UNKNOWN;
        bypassedCustomerVerifications = new HashSet<>();
    }

    /**
     * Unlike the public constructor, this one leaves fallbackReason null rather than UNKNOWN.
     */
    DefaultPaymentDetails(PaymentDetailsScheme scheme,
                          PaymentDetailsSource source,
                          PaymentDetailsCustomerVerificationDetailed customerVerificationDetailed,
                          TransactionWorkflowType workflowType) {
        this.scheme = scheme;
        this.source = source;
        this.customerVerificationDetailed = customerVerificationDetailed;
        this.workflowType = workflowType;
        bypassedCustomerVerifications = new HashSet<>();
    }

    /**
     * The argument must be a DefaultPaymentDetails, or the cast throws. Source and scheme are
     * taken from the other instance only while this one's are still UNKNOWN. Workflow type and
     * verification are overwritten whenever the other's are non-null. Bypassed verifications are
     * combined as a union. These fields are set before the wrappers are chosen, so the merged
     * values decide which data merge runs.
     */
    public void mergeWithPaymentDetails(PaymentDetails paymentDetails) {
        DefaultPaymentDetails other = (DefaultPaymentDetails) paymentDetails;
        if (other.getSource() != null && source == PaymentDetailsSource.UNKNOWN) {
            source = other.getSource();
        }
        if (other.getScheme() != null && scheme == PaymentDetailsScheme.UNKNOWN) {
            scheme = other.getScheme();
        }
        if (other.getWorkflowType() != null) {
            workflowType = other.getWorkflowType();
        }
        if (other.getCustomerVerificationDetailed() != null) {
            customerVerificationDetailed = other.getCustomerVerificationDetailed();
        }

        // Signature data is merged only when the merged verification method needs a signature.
        if (customerVerificationDetailed != null && customerVerificationDetailed.requiresSignature()) {
            new PaymentDetailsSignatureWrapper(this).mergeWithPaymentDetailsSignatureWrapper(new PaymentDetailsSignatureWrapper(other));
        }

        if (other.getBypassedCustomerVerifications() != null) {
            this.bypassedCustomerVerifications.addAll(other.getBypassedCustomerVerifications());
        }

        // An alternative payment workflow uses the alternative-payment wrapper. A MOTO workflow or
        // a MANUAL source uses the manual-input wrapper. Otherwise magstripe or ICC data is merged
        // according to the source, so a source such as UNKNOWN or BARCODE in a non-MOTO,
        // non-alternative workflow merges no card data.
        if (isAlternativePaymentMethod()) {
            new PaymentDetailsAlternativePaymentMethodWrapper(this).mergeWithPaymentDetailsAlternativePaymentMethodWrapper(new PaymentDetailsAlternativePaymentMethodWrapper(other));
        } else if (!isMoto() && !sourceHasManualData()) {
            if (sourceHasMagstripeData()) {
                new PaymentDetailsMagstripeWrapper(this).mergeWithPaymentDetailsMagstripeWrapper(new PaymentDetailsMagstripeWrapper(other));
            } else if (sourceHasIccData()) {
                new PaymentDetailsIccWrapper(this).mergeWithPaymentDetailsICCWrapper(new PaymentDetailsIccWrapper(other));
            }
        } else {
            new PaymentDetailsManualInputWrapper(this).mergeWithPaymentsManualWrapper(new PaymentDetailsManualInputWrapper(other));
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

    /**
     * The source chooses which wrapper supplies the number, and NFC_MAGSTRIPE is read from ICC
     * data. A MANUAL source then depends on the workflow type; for example, MANUAL plus GIFT_CARD
     * uses the manual-input wrapper. A null source, a null or unmatched workflow type, or missing
     * wrapper information gives null.
     */
    @Override
    public String getMaskedAccountNumber() {
        if (source == null) {
            return null;
        }

        switch (source) {
            case NFC_ICC:
            case ICC:
            case NFC_MAGSTRIPE:
                PaymentDetailsIccWrapper iccDetails = new PaymentDetailsIccWrapper(this);
                if (iccDetails.getIccInformation() == null) {
                    return null;
                }
                return iccDetails.getIccInformation().getMaskedAccountNumber();
            case MAGNETIC_STRIPE:
            case MAGNETIC_STRIPE_FALLBACK:
                PaymentDetailsMagstripeWrapper magDetails = new PaymentDetailsMagstripeWrapper(this);
                if (magDetails.getMagstripeInformation() == null) {
                    return null;
                }
                return magDetails.getMagstripeInformation().getMaskedAccountNumber();
            case BARCODE:
            case QR_CODE:
                return new PaymentDetailsAlternativePaymentMethodWrapper(this).getAccountNumber();
            case MANUAL:
                if (workflowType == null) {
                    return null;
                }
                switch (workflowType) {
                    case MOTO:
                    case GIFT_CARD:
                        return new PaymentDetailsManualInputWrapper(this).getMaskedAccountNumber();
                    case ALTERNATIVE_PAYMENT_METHOD:
                        return new PaymentDetailsAlternativePaymentMethodWrapper(this).getAccountNumber();
                    default:
                        return null;
                }
            default:
                return null;
        }
    }

    /**
     * Gives the coarse verification method derived from the detailed one, or null when no detailed
     * value is set.
     */
    @Override
    public PaymentDetailsCustomerVerification getCustomerVerification() {
        if (customerVerificationDetailed != null) {
            return customerVerificationDetailed.getCustomerVerification();
        }
        return null;
    }

    /**
     * Returns the live set, so changes made by a caller show up in this instance and in later
     * merges.
     */
    public Set<PaymentDetailsCustomerVerificationDetailed> getBypassedCustomerVerifications() {
        return bypassedCustomerVerifications;
    }

    public void addBypassedCustomerVerifications(PaymentDetailsCustomerVerificationDetailed bypassedCustomerVerifications) {
        this.bypassedCustomerVerifications.add(bypassedCustomerVerifications);
    }

    /**
     * Returns the live map shared with the wrappers, not a copy.
     */
    public Map<String, Object> getData() {
        return mData;
    }

    public boolean isFallback() {
        return fallback;
    }

    public void setFallback(boolean fallback) {
        this.fallback = fallback;
    }

    @Override
    public String toString() {
        // Prints only scheme, source, verification, filtered data and workflow type. Fallback
        // fields and bypassed verifications are not included.
        Map<String, Object> sensitiveFreeMData = excludeSensitiveData();
        return "DefaultPaymentDetails{" +
                "scheme=" + scheme +
                ", source=" + source +
                ", customerVerificationDetailed=" + customerVerificationDetailed +
                ", mData=" + sensitiveFreeMData +
                ", workflowType=" + workflowType +
                '}';
    }

    private Map<String, Object> excludeSensitiveData() {
        Map<String, Object> resultingMap = new HashMap<>(mData);
        for (String blacklistedKey : blackListedKeys) {
            resultingMap.remove(blacklistedKey);
        }
        return resultingMap;
    }

    public void setSource(PaymentDetailsSource source) {
        this.source = source;
    }

    public void setScheme(PaymentDetailsScheme scheme) {
        this.scheme = scheme;
    }

    public PaymentDetailsCustomerVerificationDetailed getCustomerVerificationDetailed() {
        return customerVerificationDetailed;
    }

    public void setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed customerVerificationDetailed) {
        this.customerVerificationDetailed = customerVerificationDetailed;
    }

    /**
     * Unlike mergeWithPaymentDetails, this overwrites source, scheme and verification without
     * checks, even with null values. Workflow type and fallback fields are left as they are. Data
     * entries are copied over the current map, so a key present in both takes the other's value,
     * and no key is ever removed.
     */
    public void applyOtherPaymentDetails(DefaultPaymentDetails otherPaymentDetails) {
        source = otherPaymentDetails.getSource();
        scheme = otherPaymentDetails.getScheme();
        customerVerificationDetailed = otherPaymentDetails.getCustomerVerificationDetailed();

        Map<String, Object> otherDetails = otherPaymentDetails.getData();
        if (otherDetails == null) {
            return;
        }
        for (String key : otherDetails.keySet()) {
            mData.put(key, otherDetails.get(key));
        }
    }

    public PaymentDetailsFallbackReason getFallbackReason() {
        return fallbackReason;
    }

    public void setFallbackReason(PaymentDetailsFallbackReason paymentDetailsFallbackReason) {
        this.fallbackReason = paymentDetailsFallbackReason;
    }

    /**
     * NFC_MAGSTRIPE counts as ICC data here, matching the way getMaskedAccountNumber reads it
     * through the ICC wrapper.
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

    /**
     * These workflow checks return false when workflowType is null.
     */
    public boolean isAlternativePaymentMethod() {
        return workflowType == TransactionWorkflowType.ALTERNATIVE_PAYMENT_METHOD;
    }

    public boolean isMoto() {
        return workflowType == TransactionWorkflowType.MOTO;
    }

    public boolean isGiftCard() {
        return workflowType == TransactionWorkflowType.GIFT_CARD;
    }

    /**
     * A null source makes this and the other source checks return false.
     */
    public boolean sourceIsNfc() {
        return source == PaymentDetailsSource.NFC_ICC || source == PaymentDetailsSource.NFC_MAGSTRIPE;
    }

    public TransactionWorkflowType getWorkflowType() {
        return workflowType;
    }

    public void setWorkflowType(TransactionWorkflowType workflowType) {
        this.workflowType = workflowType;
    }
}
