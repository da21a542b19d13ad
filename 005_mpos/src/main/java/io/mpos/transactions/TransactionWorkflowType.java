package io.mpos.transactions;

/**
 * The enumeration defining the different relevant types of a transaction workflow.
 */
public enum TransactionWorkflowType {

    /**
     * The ENUM value for an unknown workflow.
     */
    UNKNOWN,

    /**
     * The ENUM value defining the Point of Sale workflow.
     */
    POS,

    /**
     * The ENUM value defining the Mail Order Telephone Order workflow.
     */
    MOTO,

    /**
     * The ENUM value defining the alternative payment method workflow.
     */
    ALTERNATIVE_PAYMENT_METHOD,

    /**
     * The ENUM value defining the gift card workflow.
     */
    GIFT_CARD,
}
