package io.mpos.transactions.parameters;

import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.TransactionWorkflowType;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

/**
 * Parameters for creating or changing a transaction.
 *
 * You should use the {@link TransactionParameters.Builder} to create a new instance of this class.
 */
public interface TransactionParameters extends Serializable {

    Type getParametersType();

    BigDecimal getAmount();

    Currency getCurrency();

    TransactionType getType();

    boolean isAutoCapture();

    String getSubject();

    String getCustomIdentifier();

    String getReferencedTransactionIdentifier();

    String getStatementDescriptor();

    BigDecimal getApplicationFee();

    BigDecimal getIncludedTipAmount();

    Map<String, String> getMetadata();

    boolean isTipAdjustable();

    TransactionWorkflowType getWorkflow();

    /**
     * Records which builder produced the parameters. Both refund builders map to REFUND.
     */
    enum Type {
        CHARGE,
        REFUND,
        CAPTURE,
        TIP_ADJUST
    }

    /**
     * Creates a {@link ChargeBuilder}, {@link RefundBuilder}, {@link StandaloneRefundBuilder},
     * {@link CaptureBuilder} or {@link TipAdjustBuilder}, depending on the method you choose.
     */
    class Builder {
        /**
         * Each method returns a new builder. Nothing here checks amounts, currencies or
         * identifiers for null.
         */
        public ChargeBuilder charge(BigDecimal amount, Currency currency) {
            return new ChargeBuilder(amount, currency);
        }

        /**
         * The two refund overloads differ by argument list. An identifier gives a refund of that
         * transaction, while amount plus currency gives a standalone refund.
         */
        public RefundBuilder refund(String referencedTransactionIdentifier) {
            return new RefundBuilder(referencedTransactionIdentifier);
        }

        public StandaloneRefundBuilder refund(BigDecimal amount, Currency currency) {
            return new StandaloneRefundBuilder(amount, currency);
        }

        public CaptureBuilder capture(String referencedTransactionIdentifier) {
            return new CaptureBuilder(referencedTransactionIdentifier);
        }

        /**
         * Tip adjusting takes amount and currency up front, whereas capture gets them only through
         * amountAndCurrency.
         */
        public TipAdjustBuilder adjustTip(String referencedTransactionIdentifier, BigDecimal amount, Currency currency) {
            return new TipAdjustBuilder(referencedTransactionIdentifier, amount, currency);
        }
    }


}
