/*
 * Declares ways to build a TransactionTemplate. A template can come from an amount and currency,
 * from a referenced transaction identifier, or from all fields at once. It can also be a refund of
 * an existing Transaction, optionally with the amount given as a String and a subject.
 */
package io.mpos.transactions;

import java.math.BigDecimal;

public interface TransactionTemplateFactory {

    TransactionTemplate createTemplateWithAmount(BigDecimal amount, Currency currency, TransactionType type, String subject, String customIdentifier);
    
    TransactionTemplate createTemplateWithReference(String transactionIdentifier, TransactionType templateType, String subject, String customIdentifier);

    TransactionTemplate createTemplate(String customIdentifier, BigDecimal amount, Currency currency, TransactionType type, String subject, String referenceTransactionIdentifier);
    
    TransactionTemplate createTemplateForRefund(Transaction transaction);
    
    TransactionTemplate createTemplateForRefund(Transaction transaction, String amount, String subject);
    
}
