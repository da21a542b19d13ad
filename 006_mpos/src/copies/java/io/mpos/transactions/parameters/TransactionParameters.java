package io.mpos.transactions.parameters;

import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.TransactionWorkflowType;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

/**
 * <p>
 * The <code>TransactionParameters</code> describe a transaction and can be used to create individual payment transactions.
 * </p>
 *
 * <p>
 * Which operation can be performed on a <code>TransactionParameters</code> object is defined by its {@link Type}.
 * </p>
 *
 * <p><code>TransactionParameters</code> for charge transactions:</p>
 *
 * <pre>
 * TransactionParameters chargeParams = new TransactionParameters.Builder().charge(BigDecimal.ONE, Currency.EUR)
 *         .build();
 * </pre>
 *
 * <p><code>TransactionParameters</code> for refund transactions:</p>
 *
 * <pre>
 * TransactionParameters refundParams = new TransactionParameters.Builder().refund(&lt;referencedTransactionIdentifier&gt;)
 *         .amountAndCurrency(BigDecimal.ONE, Currency.EUR)
 *         .build();
 * </pre>
 *
 * <p><code>TransactionParameters</code> for tip adjustments:</p>
 * <pre>
 * TransactionParameters adjustmentParams = new TransactionParameters.Builder().adjustTip(&lt;referencedTransactionIdentifier&gt;, BigDecimal.ONE, Currency.EUR)
 *         .build();
 * </pre>
 *
 * <p><code>TransactionParameters</code> for activation transactions:</p>
 * <pre>
 * TransactionParameters activationParams = new TransactionParameters.Builder().activation(BigDecimal.ONE, Currency.EUR)
 *         .build();
 * </pre>
 *
 * <p><code>TransactionParameters</code> for balance inquiry transactions:</p>
 * <pre>
 * TransactionParameters balanceInquiryParams = new TransactionParameters.Builder().balanceInquiry()
 *         .build();
 * </pre>
 *
 * <p><code>TransactionParameters</code> for cashout transactions:</p>
 * <pre>
 * TransactionParameters cashoutParams = new TransactionParameters.Builder().cashout()
 *         .build();
 * </pre>
 */
public interface TransactionParameters extends Serializable {

    /**
     * Enum to define the parameters type
     */
    enum Type {
        /**
         * Constants serialize by name, so renaming one breaks reading previously serialized
         * parameters, while reordering does not. REFUND covers both the referenced and the
         * standalone refund.
         */
        CHARGE, REFUND, CAPTURE, TIP_ADJUST, ACTIVATION, BALANCE_INQUIRY, CASHOUT
    }

    /**
     * Returns the type of these parameters.
     *
     * @return the type of these parameters
     */
    Type getParametersType();

    /**
     * Returns the amount of the transaction.
     * Might be null if it was not set.
     *
     * @return the amount of the transaction
     */
    BigDecimal getAmount();

    /**
     * Returns the currency of the transaction.
     * Might be null if it was not set.
     *
     * @return the currency of the transaction
     */
    Currency getCurrency();

    /**
     * Returns the transaction type.
     *
     * @return the transaction type
     */
    TransactionType getType();

    /**
     * Returns whether the transaction triggered with these parameters is auto-captured or not.
     *
     * @return whether the transaction triggered with these parameters is auto-captured or not
     */
    boolean isAutoCapture();

    /**
     * Returns a short, human-readable subject of the transaction. Return value might be null if it was not set.
     *
     * @return a short, human-readable subject of the transaction
     */
    String getSubject();

    /**
     * Returns a custom transaction identifier set from the merchant. Return value might be null if it was not set.
     *
     * @return a custom transaction identifier set from the merchant
     */
    String getCustomIdentifier();

    /**
     * Returns the identifier of a referenced transaction.
     * It is set for refunds of an existing transaction, captures and tip adjustments.
     *
     * @return the identifier of a referenced transaction
     */
    String getReferencedTransactionIdentifier();

    /**
     * Returns the statement descriptor to be used for this transaction.
     *
     * @return the statement descriptor
     */
    String getStatementDescriptor();

    /**
     * Returns the application fee for this transaction.
     *
     * @return the application fee for this transaction
     */
    BigDecimal getApplicationFee();

    /**
     * Returns the included tip amount of the transaction.
     *
     * @return the included tip amount of the transaction
     */
    BigDecimal getIncludedTipAmount();

    /**
     * Returns a custom data for the transaction.
     *
     * @return a custom data for the transaction
     */
    Map<String, String> getMetadata();

    /**
     * Returns whether the tip of the transaction triggered with these parameters can be adjusted.
     *
     * @return whether the tip of the transaction triggered with these parameters can be adjusted
     */
    boolean isTipAdjustable();

    /**
     * Used to define in what workflowtype the payment should be processed.
     * @see TransactionWorkflowType
     * @return the set transaction workflow type
     */
    TransactionWorkflowType getWorkflow();

    /**
     * Defines which scheme should be used to process the payment.
     *
     * @see PaymentDetailsScheme
     * @return the set transaction payment scheme.
     */
    PaymentDetailsScheme getScheme();

    /**
     * Builder to create new <code>TransactionParameters</code> object.
     *
     * @see TransactionParameters
     */
    class Builder {
        /**
         * Builder holds no state. Every method returns a new, independent sub-builder, so one
         * Builder can be reused.
         */
        public ChargeBuilder charge(BigDecimal amount, Currency currency) {
            return new ChargeBuilder(amount, currency);
        }

        /**
         * This overload takes an identifier and produces a refund of that transaction. The
         * (amount, currency) overload below produces a standalone refund without a reference.
         */
        public RefundBuilder refund(String transactionIdentifier) {
            return new RefundBuilder(transactionIdentifier);
        }

        public StandaloneRefundBuilder refund(BigDecimal amount, Currency currency) {
            return new StandaloneRefundBuilder(amount, currency);
        }

        /**
         * Parameters built through DefaultTransactionParameters from a CaptureBuilder always get
         * the POS workflow and autoCapture true.
         */
        public CaptureBuilder capture(String transactionIdentifier) {
            return new CaptureBuilder(transactionIdentifier);
        }

        public TipAdjustBuilder adjustTip(String transactionIdentifier, BigDecimal adjustedAmount, Currency currency) {
            return new TipAdjustBuilder(transactionIdentifier, adjustedAmount, currency);
        }

        public ActivationBuilder activation(BigDecimal amount, Currency currency) {
            return new ActivationBuilder(amount, currency);
        }

        /**
         * Takes no amount because balance inquiry parameters never carry an amount or currency.
         */
        public BalanceInquiryBuilder balanceInquiry() {
            return new BalanceInquiryBuilder();
        }

        public CashoutBuilder cashout() {
            return new CashoutBuilder();
        }
    }
}
