/*
 * Deprecated description of a transaction to start, with amount, currency, type, subject,
 * identifiers and template details. Only the statement descriptor can be changed after creation.
 */
package io.mpos.transactions;

import java.math.BigDecimal;

@Deprecated
public interface TransactionTemplate {

    BigDecimal getAmount();

    Currency getCurrency();

    TransactionType getType();
    
    String getSubject();

    String getCustomIdentifier();

    String getReferencedTransactionIdentifier();

    String getStatementDescriptor();

    void setStatementDescriptor(String statementDescriptor);

    TransactionTemplateDetails getTransactionTemplateDetails();
}
