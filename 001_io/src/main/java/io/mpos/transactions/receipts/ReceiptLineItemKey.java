/*
 * Each receipt line key carries a fixed string, and getName returns it. The constants hold no
 * other state or behaviour.
 */
package io.mpos.transactions.receipts;

/**
 * The keys of receipt lines. Each key has the name the backend and the receipt localization use
 * for it.
 */
public enum ReceiptLineItemKey {
    UNKNOWN("Unknown"),
    RECEIPT_TYPE("ReceiptType"),
    TRANSACTION_TYPE("TransactionType"),
    SUBJECT("Subject"),
    IDENTIFIER("Identifier"),
    AMOUNT_AND_CURRENCY("AmountAndCurrency"),
    INCLUDED_TIP_AMOUNT_AND_CURRENCY("IncludedTipAmountAndCurrency"),
    DATE("Date"),
    TIME("Time"),
    STATUS_TEXT("StatusText"),
    STATUS("Status"),
    DCC_CONVERSION_RATE("DccConversionRate"),
    DCC_CONVERTED_AMOUNT_AND_CURRENCY("DccConvertedAmountAndCurrency"),
    DCC_DISCLAIMER("DccDisclaimer"),
    PAYMENT_DETAILS_SCHEME_OR_LABEL("PaymentDetailsSchemeOrLabel"),
    PAYMENT_DETAILS_MASKED_ACCOUNT("PaymentDetailsMaskedAccount"),
    PAYMENT_DETAILS_SOURCE("PaymentDetailsSource"),
    /**
     * The name writes EMV and ID in capitals, unlike the camel case used by most other names, so
     * string comparisons must match it exactly.
     */
    PAYMENT_DETAILS_EMV_APPLICATION_ID("PaymentDetailsEMVApplicationID"),
    PAYMENT_DETAILS_ACCOUNT_SEQUENCE_NUMBER("PaymentDetailsAccountSequenceNumber"),
    PAYMENT_DETAILS_CUSTOMER_VERIFICATION("PaymentDetailsCustomerVerification"),
    CLEARING_DETAILS_TRANSACTION_IDENTIFIER("ClearingDetailsTransactionIdentifier"),
    CLEARING_DETAILS_ORIGINAL_TRANSACTION_IDENTIFIER("ClearingDetailsOriginalTransactionIdentifier"),
    CLEARING_DETAILS_AUTHORIZATION_CODE("ClearingDetailsAuthorizationCode"),
    /**
     * The name ends in MerchantId while the constant says MERCHANT_IDENTIFIER, so the two do not
     * spell the same word.
     */
    CLEARING_DETAILS_MERCHANT_IDENTIFIER("ClearingDetailsMerchantId"),
    CLEARING_DETAILS_TERMINAL_ID("ClearingDetailsTerminalId"),
    MERCHANT_DETAILS_PUBLIC_NAME("MerchantDetailsPublicName"),
    MERCHANT_DETAILS_ADDRESS("MerchantDetailsAddress"),
    MERCHANT_DETAILS_ZIP("MerchantDetailsZip"),
    MERCHANT_DETAILS_CITY("MerchantDetailsCity"),
    MERCHANT_DETAILS_COUNTRY("MerchantDetailsCountry"),
    MERCHANT_DETAILS_CONTACT("MerchantDetailsContact"),
    MERCHANT_DETAILS_ADDITIONAL_INFORMATION("MerchantDetailsAdditionalInformation");

    /**
     * This field does not replace Enum.name(). For example,
     * CLEARING_DETAILS_MERCHANT_IDENTIFIER.name() still returns the constant identifier, while
     * getName returns ClearingDetailsMerchantId.
     */
    private final String name;

    ReceiptLineItemKey(String name) {
        this.name = name;
    }

    /**
     * valueOf matches constant identifiers such as RECEIPT_TYPE, not these names. Passing a name
     * like ReceiptType to valueOf throws IllegalArgumentException.
     */
    public String getName() {
        return name;
    }
}
