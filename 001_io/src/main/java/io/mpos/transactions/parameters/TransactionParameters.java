package io.mpos.transactions.parameters;

import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.TransactionWorkflowType;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

/**
 * Provides information for the transaction to process. Use {@link TransactionParameters.Builder}
 * for an easier construction of the object.
 */
public interface TransactionParameters extends Serializable {

    /**
     * Tells which builder produced the parameters. This is separate from getType, which is null
     * for captures and tip adjusts built by these builders.
     */
    enum Type {
        CHARGE,
        REFUND,
        CAPTURE,
        TIP_ADJUST,
        ACTIVATION,
        BALANCE_INQUIRY,
        CASHOUT
    }

    /**
     * Returns the type of this {@link TransactionParameters} object.
     * @see #getType()
     * @return type of this object.
     */
    Type getParametersType();

    /**
     * Returns the {@link BigDecimal} amount of the Transaction Parameter.
     * @return Amount of the Transaction Parameters.
     */
    BigDecimal getAmount();

    /**
     * The currency of the transaction.
     * @return Currency of the Transaction Parameter.
     */
    Currency getCurrency();
    
    /**
     * Type of the Transaction.
     * @return Type of the Transaction
     */
    TransactionType getType();

    /**
     * If true this Transaction should be automatically captured when authorized.
     * @return true if this Transaction should be automatically captured. Defaults to true for charges.
     */
    boolean isAutoCapture();

    /**
     * Optional subject for the payment.
     * @return subject of this Transaction.
     */
    String getSubject();

    /**
     * Custom Identifier for the Transaction.
     * @return Custom Identifier of the Transaction.
     */
    String getCustomIdentifier();

    /**
     * Optional identifier of transaction to be referenced by action (refund, capture, tip adjust).
     * @return ID of referenced Transaction or null if no Transaction is referenced.
     */
    String getReferencedTransactionIdentifier();

    /**
     * Optional statement descriptor.
     * @return statement descriptor of this Transaction. Null if not set.
     */
    String getStatementDescriptor();

    /**
     * An optional application fee portion of the amount.
     * @return The application fee of this transaction. Null if not set.
     */
    BigDecimal getApplicationFee();

    /**
     * If the tip amount was already included in the Amount of the Transaction Parameter, return that amount.
     * @return Portion of the amount, which constitutes a tip. Null means not set.
     */
    BigDecimal getIncludedTipAmount();

    /**
     * Custom Metadata of the Transaction.
     * @return Metadata if set, null otherwise.
     */
    Map<String, String> getMetadata();

    /**
     * If true, a tip amount for this charge transaction can be added by the tip capture flow.
     * Default is false.
     *
     * @return true if tip may be added during tip capture, false if not.
     */
    boolean isTipAdjustable();

    /**
     * Returns the transaction workflow; set by the gift card builders (GIFT_CARD) or setWorkflow, null otherwise.
     */
    TransactionWorkflowType getWorkflow();

    /**
     * Holds no state. Each method returns a fresh builder, so one Builder can be reused.
     */
    class Builder {

        /**
         * Builds TransactionParameters for a charge/debit
         * @param amount amount of the Transaction Parameter
         * @param currency currency of the Transaction Parameter
         * @return ChargeBuilder to build charge parameters.
         */
        public ChargeBuilder charge(final BigDecimal amount, final Currency currency) {
            return new ChargeBuilder(amount, currency);
        }

	      /**
	       * Refund of an existing transaction, named by its identifier. Amount and currency are
	       * optional on the returned builder.
	       */
	      public RefundBuilder refund(final String transactionIdentifier) {
            return new RefundBuilder(transactionIdentifier);
        }

		/**
		 * Standalone refund with no referenced transaction. Amount and currency are given up
		 * front.
		 */
		public StandaloneRefundBuilder refund(final BigDecimal amount, final Currency currency) {
			return new StandaloneRefundBuilder(amount, currency);
		}

        /**
         * Captures the referenced transaction. Without amountAndCurrency, the built capture has
         * null amount and currency.
         */
        public CaptureBuilder capture(final String transactionIdentifier) {
            return new CaptureBuilder(transactionIdentifier);
        }

        /**
         * Amount and currency are fixed here; the returned builder offers only build.
         */
        public TipAdjustBuilder adjustTip(final String transactionIdentifier, final BigDecimal amount, final Currency currency) {
            return new TipAdjustBuilder(transactionIdentifier, amount, currency);
        }

        /**
         * Gift card activation; of the three gift card builders, only this one takes an amount and currency.
         */
        public ActivationBuilder activation(final BigDecimal amount, final Currency currency) {
            return new ActivationBuilder(amount, currency);
        }

        /**
         * Gift card balance inquiry.
         */
        public BalanceInquiryBuilder balanceInquiry() {
            return new BalanceInquiryBuilder();
        }

        /**
         * Gift card cash out.
         */
        public CashoutBuilder cashout() {
            return new CashoutBuilder();
        }
    }
}
