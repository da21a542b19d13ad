/*
 * Collects the settings for a gift-card activation and passes them to DefaultTransactionParameters
 * through build(). The constructor fixes the gift-card workflow and the activation type, and the
 * chained setters fill the optional text fields and the metadata. Each build() call makes a new
 * parameters object that shares this builder's metadata map.
 */
package io.mpos.transactions.parameters;

import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.TransactionWorkflowType;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * The {@link ActivationBuilder} is used to define necessary parameters to activate a gift card. It should be built via
 * {@link TransactionParameters.Builder#activation(BigDecimal, Currency)}.
 */
public class ActivationBuilder {
    TransactionType type;

    BigDecimal amount;

    Currency currency;

    TransactionWorkflowType workflow;

    Map<String, String> metadata;

    String customIdentifier;

    String statementDescriptor;

    String subject;

    private ActivationBuilder() {
    }

    /**
     * Metadata starts as an empty map, so build() yields a non-null map unless it is later
     * replaced.
     */
    ActivationBuilder(BigDecimal amount, Currency currency) {
        this.amount = amount;
        this.currency = currency;
        this.workflow = TransactionWorkflowType.GIFT_CARD;
        this.type = TransactionType.ACTIVATION;
        this.metadata = new HashMap<>();
    }

    public TransactionParameters build() {
        return new DefaultTransactionParameters(this);
    }

    /**
     * See {@link TransactionParameters#getSubject()}.
     */
    public ActivationBuilder subject(String subject) {
        this.subject = subject;
        return this;
    }

    /**
     * See {@link TransactionParameters#getCustomIdentifier()}.
     */
    public ActivationBuilder customIdentifier(String customIdentifier) {
        this.customIdentifier = customIdentifier;
        return this;
    }

    /**
     * See {@link TransactionParameters#getStatementDescriptor()}.
     */
    public ActivationBuilder statementDescriptor(String statementDescriptor) {
        this.statementDescriptor = statementDescriptor;
        return this;
    }

    /**
     * See {@link TransactionParameters#getMetadata()}.
     */
    public ActivationBuilder metadata(Map<String, String>... metadata) {
        // A null array leaves the current metadata unchanged.
        if (metadata == null) {
            return this;
        }

        // Later maps override earlier ones on duplicate keys, so {a=1} then {a=2, b=3} gives {a=2,
        // b=3}. The merged map replaces the stored map rather than adding to it.
        Map<String, String> merged = new HashMap<>();
        for (Map<String, String> map : metadata) {
            merged.putAll(map);
        }

        this.metadata = merged;
        return this;
    }
}
