package io.mpos.transactions.parameters;

import io.mpos.transactions.TransactionType;
import io.mpos.transactions.TransactionWorkflowType;

import java.util.HashMap;
import java.util.Map;

/**
 * The {@link CashoutBuilder} is used to define necessary parameters for a cash out on a gift card.
 * It should be built via {@link TransactionParameters.Builder#cashout()}.
 */
public class CashoutBuilder {
    TransactionType type;

    /**
     * Always GIFT_CARD and cannot be changed.
     */
    final TransactionWorkflowType workflow = TransactionWorkflowType.GIFT_CARD;

    Map<String, String> metadata;

    String customIdentifier;

    String statementDescriptor;

    String subject;

    /**
     * Amount and currency are never set; the built parameters return null for both.
     */
    CashoutBuilder() {
        this.type = TransactionType.CASHOUT;
        this.metadata = new HashMap<>();
    }

    public TransactionParameters build() {
        return new DefaultTransactionParameters(this);
    }

    /**
     * See {@link TransactionParameters#getSubject()}.
     */
    public CashoutBuilder subject(String subject) {
        this.subject = subject;
        return this;
    }

    /**
     * See {@link TransactionParameters#getCustomIdentifier()}.
     */
    public CashoutBuilder customIdentifier(String customIdentifier) {
        this.customIdentifier = customIdentifier;
        return this;
    }

    /**
     * See {@link TransactionParameters#getStatementDescriptor()}.
     */
    public CashoutBuilder statementDescriptor(String statementDescriptor) {
        this.statementDescriptor = statementDescriptor;
        return this;
    }

    /**
     * See {@link TransactionParameters#getMetadata()}.
     */
    public CashoutBuilder metadata(Map<String, String> metadata) {
        // The map is kept by reference, not copied, and build() hands that reference on, so later
        // edits by the caller are visible. Null is stored as is.
        this.metadata = metadata;
        return this;
    }
}
