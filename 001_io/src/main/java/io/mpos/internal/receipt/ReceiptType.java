package io.mpos.internal.receipt;

/**
 * Each constant's name() is the lookup key for the localized RECEIPT_TYPE line, so renaming a
 * constant changes that lookup.
 */
public enum ReceiptType {

    /**
     * Receipt for the customer.
     */
    CUSTOMER,
    /**
     * Receipt for the merchant.
     */
    MERCHANT;
}
