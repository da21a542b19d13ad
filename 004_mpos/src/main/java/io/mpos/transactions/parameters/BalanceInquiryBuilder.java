package io.mpos.transactions.parameters;

import io.mpos.transactions.TransactionType;
import io.mpos.transactions.TransactionWorkflowType;

import java.util.HashMap;
import java.util.Map;

/**
 * The {@link BalanceInquiryBuilder} is used to define necessary parameters for a balance inquiry on a gift card.
 * It should be built via {@link TransactionParameters.Builder#balanceInquiry()}.
 */
public class BalanceInquiryBuilder {
    TransactionType type;

    /**
     * Always GIFT_CARD; there is no setter.
     */
    final TransactionWorkflowType workflow = TransactionWorkflowType.GIFT_CARD;

    Map<String, String> metadata;

    String customIdentifier;

    String statementDescriptor;

    String subject;

    /**
     * No amount or currency is ever set, so the built parameters return null for both.
     */
    BalanceInquiryBuilder() {
        this.type = TransactionType.BALANCE_INQUIRY;
        this.metadata = new HashMap<>();
    }

    public TransactionParameters build() {
        return new DefaultTransactionParameters(this);
    }

    /**
     * See {@link TransactionParameters#getSubject()}.
     */
    public BalanceInquiryBuilder subject(String subject) {
        this.subject = subject;
        return this;
    }

    /**
     * See {@link TransactionParameters#getCustomIdentifier()}.
     */
    public BalanceInquiryBuilder customIdentifier(String customIdentifier) {
        this.customIdentifier = customIdentifier;
        return this;
    }

    /**
     * See {@link TransactionParameters#getStatementDescriptor()}.
     */
    public BalanceInquiryBuilder statementDescriptor(String statementDescriptor) {
        this.statementDescriptor = statementDescriptor;
        return this;
    }

    /**
     * See {@link TransactionParameters#getMetadata()}.
     */
    public BalanceInquiryBuilder metadata(Map<String, String> metadata) {
        // Keeps the caller's map itself, and build() passes that same reference on, so later
        // changes to it show up in the parameters. Null is stored as given.
        this.metadata = metadata;
        return this;
    }
}
