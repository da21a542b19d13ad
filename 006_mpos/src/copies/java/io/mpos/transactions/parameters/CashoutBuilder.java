/*
 * Collects the parameters of a gift-card cashout without amount or currency. Type CASHOUT, the
 * final workflow GIFT_CARD and an empty metadata map are fixed at construction. Optional fields
 * are then chained in, and build() passes the builder to DefaultTransactionParameters.
 */
package io.mpos.transactions.parameters;

import io.mpos.transactions.TransactionType;
import io.mpos.transactions.TransactionWorkflowType;
import io.mpos.transactions.parameters.validation.ParametersValidationUtils;

import java.util.HashMap;
import java.util.Map;

public class CashoutBuilder {

    TransactionType type;
    final TransactionWorkflowType workflow;
    Map<String, String> metadata;
    String customIdentifier;
    String statementDescriptor;
    String subject;

    CashoutBuilder() {
        this.workflow = TransactionWorkflowType.GIFT_CARD;
        this.type = TransactionType.CASHOUT;
        this.metadata = new HashMap<>();
    }

    public CashoutBuilder subject(String subject) {
        this.subject = subject;
        return this;
    }

    public CashoutBuilder customIdentifier(String customIdentifier) {
        // The identifier is checked first, so if the check throws, the stored value does not
        // change.
        ParametersValidationUtils.assertValidCustomIdentifier(customIdentifier);
        this.customIdentifier = customIdentifier;
        return this;
    }

    public CashoutBuilder statementDescriptor(String statementDescriptor) {
        this.statementDescriptor = statementDescriptor;
        return this;
    }

    public CashoutBuilder metadata(Map<String, String> metadata) {
        // Stores the given map reference as is, null included, in place of the initial empty map.
        this.metadata = metadata;
        return this;
    }

    public TransactionParameters build() {
        return new DefaultTransactionParameters(this);
    }

}
