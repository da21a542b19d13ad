/*
 * Collects the parameters of a gift-card activation. The constructor fixes type ACTIVATION and
 * workflow GIFT_CARD, takes amount and currency, and starts with an empty metadata map. Chained
 * setters fill the optional fields, and build() passes this builder to
 * DefaultTransactionParameters, which sits in the same package and can see the package-visible
 * fields.
 */
package io.mpos.transactions.parameters;

import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.TransactionWorkflowType;
import io.mpos.transactions.parameters.validation.ParametersValidationUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class ActivationBuilder {

    TransactionType type;
    BigDecimal amount;
    Currency currency;
    TransactionWorkflowType workflow;
    Map<String, String> metadata;
    String customIdentifier;
    String statementDescriptor;
    String subject;

    /**
     * Because the no-argument constructor is private, amount and currency are always supplied when
     * an instance is created.
     */
    private ActivationBuilder() {
    }

    ActivationBuilder(BigDecimal amount, Currency currency) {
        this.amount = amount;
        this.currency = currency;
        this.workflow = TransactionWorkflowType.GIFT_CARD;
        this.type = TransactionType.ACTIVATION;
        this.metadata = new HashMap<>();
    }

    public ActivationBuilder subject(String subject) {
        this.subject = subject;
        return this;
    }

    public ActivationBuilder customIdentifier(String customIdentifier) {
        // The check runs before the assignment, so if it rejects the identifier by throwing, the
        // earlier value stays.
        ParametersValidationUtils.assertValidCustomIdentifier(customIdentifier);
        this.customIdentifier = customIdentifier;
        return this;
    }

    public ActivationBuilder statementDescriptor(String statementDescriptor) {
        this.statementDescriptor = statementDescriptor;
        return this;
    }

    /**
     * Merges all given maps into a new map that replaces the current metadata rather than adding
     * to it. Later maps win on duplicate keys: ({a=1}, {a=2, b=3}) yields {a=2, b=3}. A call with
     * no arguments installs an empty map, while a null array leaves the metadata untouched.
     */
    public ActivationBuilder metadata(Map<String, String>... metadata) {
        if (metadata == null) {
            return this;
        }
        Map<String, String> combinedMap = new HashMap<>();
        for (Map<String, String> map : metadata) {
            combinedMap.putAll(map);
        }
        this.metadata = combinedMap;
        return this;
    }

    public TransactionParameters build() {
        return new DefaultTransactionParameters(this);
    }
}
