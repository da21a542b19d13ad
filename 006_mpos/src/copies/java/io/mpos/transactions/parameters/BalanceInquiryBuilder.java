/*
 * Collects the parameters of a gift-card balance inquiry, which carries no amount or currency. The
 * constructor fixes type BALANCE_INQUIRY, sets the final workflow GIFT_CARD and starts with an
 * empty metadata map. Chained setters add optional fields before build() hands the builder to
 * DefaultTransactionParameters.
 */
package io.mpos.transactions.parameters;

import io.mpos.transactions.TransactionType;
import io.mpos.transactions.TransactionWorkflowType;
import io.mpos.transactions.parameters.validation.ParametersValidationUtils;

import java.util.HashMap;
import java.util.Map;

public class BalanceInquiryBuilder {

    TransactionType type;
    final TransactionWorkflowType workflow;
    Map<String, String> metadata;
    String customIdentifier;
    String statementDescriptor;
    String subject;

    BalanceInquiryBuilder() {
        this.workflow = TransactionWorkflowType.GIFT_CARD;
        this.type = TransactionType.BALANCE_INQUIRY;
        this.metadata = new HashMap<>();
    }

    public BalanceInquiryBuilder subject(String subject) {
        this.subject = subject;
        return this;
    }

    public BalanceInquiryBuilder customIdentifier(String customIdentifier) {
        // Validation happens before the field is set, so a throwing check leaves the previous
        // identifier in place.
        ParametersValidationUtils.assertValidCustomIdentifier(customIdentifier);
        this.customIdentifier = customIdentifier;
        return this;
    }

    public BalanceInquiryBuilder statementDescriptor(String statementDescriptor) {
        this.statementDescriptor = statementDescriptor;
        return this;
    }

    public BalanceInquiryBuilder metadata(Map<String, String> metadata) {
        // Replaces the default empty map with the caller's reference, null included. No merging
        // takes place.
        this.metadata = metadata;
        return this;
    }

    public TransactionParameters build() {
        return new DefaultTransactionParameters(this);
    }

}
