package io.mpos.transactions.parameters;

import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.TransactionWorkflowType;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

/**
 * The {@link TransactionParameters} describe a transaction to be performed. An instance can be created via its
 * {@link Builder}.
 */
public interface TransactionParameters extends Serializable {
    
    /**
     * Holds no state; every call returns a new, independent builder, so one Builder can be reused.
     */
    class Builder {
        /**
         * Returns a new {@link ChargeBuilder} to create an instance of {@link TransactionParameters} for a payment.
         */
        public ChargeBuilder charge(BigDecimal amount, Currency currency) {
            return new ChargeBuilder(amount, currency);
        }

        /**
         * Returns a new {@link RefundBuilder} to create an instance of {@link TransactionParameters} which can be
         * used to perform a refund.
         */
        public RefundBuilder refund(String referencedTransactionIdentifier) {
            // Overloaded by argument. A String identifier refunds an earlier transaction, while
            // amount and currency (next method) give a standalone refund. Both build with
            // Type.REFUND.
            return new RefundBuilder(referencedTransactionIdentifier);
        }

        /**
         * Returns a new {@link StandaloneRefundBuilder} to create an instance of {@link TransactionParameters} which can be
         * used to perform a refund having only the card as reference
         */
        public StandaloneRefundBuilder refund(BigDecimal amount, Currency currency) {
            return new StandaloneRefundBuilder(amount, currency);
        }

        /**
         * Returns a new {@link CaptureBuilder} to create an instance of {@link TransactionParameters} which can be
         * used to perform a capture.
         */
        public CaptureBuilder capture(String referencedTransactionIdentifier) {
            return new CaptureBuilder(referencedTransactionIdentifier);
        }

        /**
         * Returns a new {@link TipAdjustBuilder} to create an instance of {@link TransactionParameters} which can be
         * used to perform a tip adjustment.
         */
        public TipAdjustBuilder adjustTip(String referencedTransactionIdentifier, BigDecimal amount, Currency currency) {
            return new TipAdjustBuilder(referencedTransactionIdentifier, amount, currency);
        }

        /**
         * Returns a new {@link ActivationBuilder} to create an instance of {@link TransactionParameters} which can be
         * used to perform a gift card activation.
         */
        public ActivationBuilder activation(BigDecimal amount, Currency currency) {
            // Of the three gift card builders, only activation takes an amount and currency;
            // balance inquiry and cash out take none.
            return new ActivationBuilder(amount, currency);
        }

        /**
         * Returns a new {@link BalanceInquiryBuilder} to create an instance of {@link TransactionParameters} which can be
         * used to perform a gift card balance inquiry.
         */
        public BalanceInquiryBuilder balanceInquiry() {
            return new BalanceInquiryBuilder();
        }

        /**
         * Returns a new {@link CashoutBuilder} to create an instance of {@link TransactionParameters} which can be
         * used to perform a gift card cashout.
         */
        public CashoutBuilder cashout() {
            return new CashoutBuilder();
        }
    }

    /**
     * Set by each DefaultTransactionParameters constructor. Both refund builders map to REFUND, so
     * this value alone does not tell referenced and standalone refunds apart;
     * getReferencedTransactionIdentifier does.
     */
    enum Type {
        CHARGE, REFUND, CAPTURE, TIP_ADJUST, ACTIVATION, BALANCE_INQUIRY, CASHOUT
    }
    
    /**
     * Returns the type of these {@link TransactionParameters}.
     */
    Type getParametersType();

    /**
     * Returns the amount for the transaction.
     */
    BigDecimal getAmount();

    /**
     * Returns the currency for the transaction.
     */
    Currency getCurrency();

    /**
     * Returns the transaction type.
     */
    TransactionType getType();

    /**
     * Returns true if auto capture, otherwise false. Always returns true for refund parameters.
     */
    boolean isAutoCapture();

    /**
     * Returns a free-text that can be used to describe the transaction, for example what was purchased.
     */
    String getSubject();

    /**
     * Returns a custom identifier which can be used to reference the transaction in custom systems.
     */
    String getCustomIdentifier();

    /**
     * Returns the transaction identifier which is used when for example performing a refund.
     */
    String getReferencedTransactionIdentifier();

    /**
     * Returns a custom statement descriptor.
     */
    String getStatementDescriptor();

    /**
     * Returns a custom application fee value.
     */
    BigDecimal getApplicationFee();

    /**
     * Returns a tip amount that is already included in the purchase {@link #getAmount()}.
     */
    BigDecimal getIncludedTipAmount();

    /**
     * Returns a map containing custom meta data which is associated with the transaction.
     */
    Map<String, String> getMetadata();

    /**
     * Returns true if this transaction supports tip adjust, otherwise false.
     */
    boolean isTipAdjustable();

    /**
     * Returns the transaction workflow.
     */
    TransactionWorkflowType getWorkflow();
}
