/*
 * Enumerates card and payment schemes and adds three grouping checks over them: Visa family,
 * Mastercard family and debit. Each check is a switch whose default answers false, so UNKNOWN and
 * every constant not named in a case answer false.
 */
package io.mpos.paymentdetails;

public enum PaymentDetailsScheme {

    UNKNOWN,

    AMERICAN_EXPRESS,

    DINERS,

    DISCOVER,

    JCB,

    MAESTRO,

    MASTERCARD,

    UNION_PAY,

    VISA,

    VISA_ELECTRON,

    VISA_INTERLINK,

    DISCOVER_COMMON_DEBIT,

    MASTERCARD_COMMON_DEBIT,

    VISA_COMMON_DEBIT,

    GH_LINK,

    ALIPAY,

    /**
     * UnionPay Common Debit.
     */
    UNION_PAY_COMMON_DEBIT,

    /**
     * Payment through a Cybersource token
     */
    CYBERSOURCE_TOKEN,

    /**
     * Value Link
     */
    VALUE_LINK,

    /**
     * WeChat Pay
     */
    WECHAT_PAY;

    /**
     * True for VISA, VISA_ELECTRON, VISA_COMMON_DEBIT and VISA_INTERLINK; all but plain VISA also
     * count as debit in isDebit.
     */
    public final boolean isVisaFamily() {
        switch (this) {
            case VISA:
            case VISA_ELECTRON:
            case VISA_COMMON_DEBIT:
            case VISA_INTERLINK:
                return true;
            default:
                return false;
        }
    }

    /**
     * MAESTRO counts in this family, so a Maestro scheme answers true both here and in isDebit.
     */
    public final boolean isMastercardFamily() {
        switch (this) {
            case MASTERCARD:
            case MAESTRO:
            case MASTERCARD_COMMON_DEBIT:
                return true;
            default:
                return false;
        }
    }

    /**
     * Debit is decided by the scheme constant alone; plain VISA and MASTERCARD answer false.
     */
    public final boolean isDebit() {
        switch (this) {
            case VISA_ELECTRON:
            case VISA_COMMON_DEBIT:
            case VISA_INTERLINK:
            case MAESTRO:
            case MASTERCARD_COMMON_DEBIT:
            case DISCOVER_COMMON_DEBIT:
            case UNION_PAY_COMMON_DEBIT:
                return true;
            default:
                return false;
        }
    }
}
