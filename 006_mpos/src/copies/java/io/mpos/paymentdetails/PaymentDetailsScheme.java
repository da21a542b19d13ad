package io.mpos.paymentdetails;

/**
 * The Payment Details Scheme enumeration. Provides the information on the card's scheme
 *
 */
public enum PaymentDetailsScheme {
    /**
     * The scheme value is not set.
     */
    UNKNOWN,

    /**
     * American Express.
     */
    AMERICAN_EXPRESS,

    /**
     * Diners.
     */
    DINERS,

    /**
     * Discover.
     */
    DISCOVER,

    /**
     * Japan Credit Bureau.
     */
    JCB,

    /**
     * Maestro.
     */
    MAESTRO,

    /**
     * Mastercard.
     */
    MASTERCARD,

    /**
     * UnionPay.
     */
    UNION_PAY,

    /**
     * UnionPay Common Debit.
     */
    UNION_PAY_COMMON_DEBIT,

    /**
     * Visa.
     */
    VISA,

    /**
     * Visa Electron.
     */
    VISA_ELECTRON,

    /**
     * Visa InterLink.
     */
    VISA_INTERLINK,

    /**
     * Discover Common Debit.
     */
    DISCOVER_COMMON_DEBIT,

    /**
     * Mastercard Common Debit
     */
    MASTERCARD_COMMON_DEBIT,

    /**
     * Visa Common Debit
     */
    VISA_COMMON_DEBIT,

    /**
     * GH-Link
     */
    GH_LINK,

    /**
     * Alipay
     */
    ALIPAY,

    /**
     * Payment through a Cybersource token
     */
    CYBERSOURCE_TOKEN,

    /**
     * Value Link
     */
    VALUE_LINK,

    /**
     * Cartes Bancaires
     */
    CARTES_BANCAIRES,

    /**
     * WeChat Pay
     */
    WECHAT_PAY;

    /**
     * Returns whether the scheme is part of the Visa network / family or not.
     *
     * @return true if card scheme is part of the Visa family
     */
    public boolean isVisaFamily() {
        // There is no default branch, so any scheme not listed here, including one added to the
        // enum later, returns false.
        switch (this) {
            case VISA:
            case VISA_ELECTRON:
            case VISA_COMMON_DEBIT:
            case VISA_INTERLINK:
                return true;
        }

        return false;
    }

    /**
     * Returns whether the scheme is part of the Mastercard network / family or not.
     *
     * @return true if card scheme is part of the Mastercard family
     */
    public boolean isMastercardFamily() {
        switch (this) {
            case MASTERCARD:
            case MASTERCARD_COMMON_DEBIT:
            // MAESTRO counts as Mastercard family here and is also reported as debit by isDebit.
            case MAESTRO:
                return true;
        }

        return false;
    }

    /**
     * Returns whether the scheme is part of the Discover network / family or not.
     *
     * @return true if card scheme is part of the Discover family
     */
    public boolean isDiscoverFamily() {
        // DINERS is grouped with the Discover family here.
        switch (this) {
            case DINERS:
            case DISCOVER:
            case DISCOVER_COMMON_DEBIT:
                return true;
        }

        return false;
    }

    /**
     * Returns whether the scheme is a debit card or not.
     *
     * @return true if card scheme is a debit card
     */
    public boolean isDebit() {
        // Only these schemes count as debit. Plain VISA, MASTERCARD, UNION_PAY and the other
        // schemes return false. Most of these also belong to a family, so isDebit and the family
        // checks can both be true for one scheme.
        switch (this) {
            case MAESTRO:
            case VISA_ELECTRON:
            case VISA_INTERLINK:
            case VISA_COMMON_DEBIT:
            case MASTERCARD_COMMON_DEBIT:
            case DISCOVER_COMMON_DEBIT:
            case UNION_PAY_COMMON_DEBIT:
                return true;
        }

        return false;
    }

    /**
     * Returns whether the scheme is part of the UnionPay network / family or not.
     *
     * @return true if card scheme is part of the UnionPay family
     */
    public boolean isUnionPayFamily() {
        // UNION_PAY_COMMON_DEBIT is both UnionPay family and debit.
        switch (this) {
            case UNION_PAY_COMMON_DEBIT:
            case UNION_PAY:
                return true;
        }

        return false;
    }
}
