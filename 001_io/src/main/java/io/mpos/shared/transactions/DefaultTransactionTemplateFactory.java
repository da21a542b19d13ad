/*
 * Builds TransactionTemplate values through one funnel: each public creation method forwards to
 * createTemplate, which wraps the arguments in a Template. Amount-based templates carry no
 * reference, and reference-based ones carry no amount or currency. The refund helpers copy the
 * identifier and currency from the given transaction, and the full refund also copies the amount
 * and subject. The statement descriptor is the only value set after creation, through the
 * template's setter.
 */
package io.mpos.shared.transactions;

import io.mpos.transactions.Currency;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionTemplate;
import io.mpos.transactions.TransactionTemplateDetails;
import io.mpos.transactions.TransactionTemplateFactory;
import io.mpos.transactions.TransactionType;

import java.math.BigDecimal;

/**
 * Creates the deprecated {@link TransactionTemplate}s: a charge with amount and currency, or a
 * refund that references an earlier transaction.
 */
@Deprecated
public class DefaultTransactionTemplateFactory implements TransactionTemplateFactory {

    @Override
    public TransactionTemplate createTemplateWithAmount(BigDecimal amount, Currency currency, TransactionType type, String subject, String customIdentifier) {
        // The reference is null, so TransactionParametersHelper turns a REFUND made here into a
        // standalone refund.
        return createTemplate(customIdentifier, amount, currency, type, subject, null);
    }

    @Override
    public TransactionTemplate createTemplateWithReference(String transactionIdentifier, TransactionType templateType, String subject, String customIdentifier) {
        // Amount and currency are null, so for a REFUND the helper builds a referenced refund and
        // skips amountAndCurrency.
        return createTemplate(customIdentifier, null, null, templateType, subject, transactionIdentifier);
    }

    @Override
    public TransactionTemplate createTemplate(String customIdentifier, BigDecimal amount, Currency currency, TransactionType type, String subject, String referenceTransactionIdentifier) {
        return new Template(amount, currency, type, subject, customIdentifier, referenceTransactionIdentifier);
    }

    /**
     * A full refund of the transaction, with its subject.
     */
    @Override
    public TransactionTemplate createTemplateForRefund(Transaction transaction) {
        // The custom identifier is left null, and a null transaction throws NullPointerException.
        return createTemplate(null, transaction.getAmount(), transaction.getCurrency(), TransactionType.REFUND, transaction.getSubject(), transaction.getIdentifier());
    }

    /**
     * A refund of the given amount (a decimal string such as "1.50") in the transaction's currency.
     */
    @Override
    public TransactionTemplate createTemplateForRefund(Transaction transaction, String amount, String subject) {
        // new BigDecimal throws NumberFormatException for text that is not a plain decimal, e.g.
        // "1,50", and NullPointerException for null. The subject comes from the caller, not from
        // the transaction.
        return createTemplate(null, new BigDecimal(amount), transaction.getCurrency(), TransactionType.REFUND, subject, transaction.getIdentifier());
    }

    /**
     * Every field is final except statementDescriptor, so that is the only value that can change
     * after creation.
     */
    private static final class Template implements TransactionTemplate {

        private final BigDecimal amount;
        private final Currency currency;
        private final TransactionType type;
        private final String subject;
        private final String customIdentifier;
        private final String referencedTransactionIdentifier;
        /**
         * Starts null; no factory method here sets it.
         */
        private String statementDescriptor;

        Template(BigDecimal amount, Currency currency, TransactionType type, String subject, String customIdentifier, String referencedTransactionIdentifier) {
            this.amount = amount;
            this.currency = currency;
            this.type = type;
            this.subject = subject;
            this.customIdentifier = customIdentifier;
            this.referencedTransactionIdentifier = referencedTransactionIdentifier;
        }

        @Override
        public BigDecimal getAmount() {
            return amount;
        }

        @Override
        public Currency getCurrency() {
            return currency;
        }

        @Override
        public TransactionType getType() {
            return type;
        }

        @Override
        public String getSubject() {
            return subject;
        }

        @Override
        public String getCustomIdentifier() {
            return customIdentifier;
        }

        @Override
        public String getReferencedTransactionIdentifier() {
            return referencedTransactionIdentifier;
        }

        @Override
        public String getStatementDescriptor() {
            return statementDescriptor;
        }

        @Override
        public void setStatementDescriptor(String statementDescriptor) {
            this.statementDescriptor = statementDescriptor;
        }

        /**
         * Templates made here carry no further details.
         */
        @Override
        public TransactionTemplateDetails getTransactionTemplateDetails() {
            return null;
        }
    }
}
