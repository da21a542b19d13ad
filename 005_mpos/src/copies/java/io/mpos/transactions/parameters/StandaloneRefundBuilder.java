/*
 * Builds parameters for a refund that names no earlier transaction, so the constructor takes
 * amount and currency up front. Type starts as REFUND and workflow as POS. Chained setters add
 * subject, custom identifier, statement descriptor, application fee, metadata or a different
 * workflow before build.
 */
package io.mpos.transactions.parameters;

import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.TransactionWorkflowType;

import java.math.BigDecimal;
import java.util.Map;

public class StandaloneRefundBuilder {

    TransactionType type;
    BigDecimal amount;
    Currency currency;
    String subject;
    String customIdentifier;
    String statementDescriptor;
    BigDecimal applicationFee;
    Map<String, String> metadata;
    TransactionWorkflowType workflow;

    private StandaloneRefundBuilder() {}

    /**
     * Unlike the referenced refund builder, amount and currency are set here, so they are present
     * without any further call.
     */
    StandaloneRefundBuilder(BigDecimal amount, Currency currency) {
        this.type = TransactionType.REFUND;
        this.amount = amount;
        this.currency = currency;
        this.workflow = TransactionWorkflowType.POS;
    }

    public StandaloneRefundBuilder subject(String subject) {
        this.subject = subject;
        return this;
    }

    public StandaloneRefundBuilder customIdentifier(String customIdentifier) {
        this.customIdentifier = customIdentifier;
        return this;
    }

    public StandaloneRefundBuilder statementDescriptor(String statementDescriptor) {
        this.statementDescriptor = statementDescriptor;
        return this;
    }

    public StandaloneRefundBuilder applicationFee(BigDecimal applicationFee) {
        this.applicationFee = applicationFee;
        return this;
    }

    /**
     * The map reference is stored as given and passed on by build without a copy.
     */
    public StandaloneRefundBuilder metadata(Map<String, String> metadata) {
        this.metadata = metadata;
        return this;
    }

    public StandaloneRefundBuilder workflow(TransactionWorkflowType workflow) {
        this.workflow = workflow;
        return this;
    }

    /**
     * Each call creates a new parameters object from the current builder state, so the builder can
     * be changed and built again.
     */
    public TransactionParameters build() {
        return new DefaultTransactionParameters(this);
    }
}
