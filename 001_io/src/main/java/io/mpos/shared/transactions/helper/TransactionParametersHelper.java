package io.mpos.shared.transactions.helper;

import io.mpos.transactions.TransactionTemplate;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.parameters.RefundBuilder;
import io.mpos.transactions.parameters.TransactionParameters;

/**
 * Turns the deprecated {@link TransactionTemplate} into {@link TransactionParameters}.
 */
public final class TransactionParametersHelper {

    private TransactionParametersHelper() {
    }

    /**
     * A refund template with a referenced transaction becomes a referenced refund (with its amount,
     * when the template has one); a refund without a reference becomes a standalone refund. Every
     * other template becomes a charge.
     */
    public static TransactionParameters createFromTransactionTemplate(TransactionTemplate template) {
        if (template.getType() == TransactionType.REFUND) {
            if (template.getReferencedTransactionIdentifier() != null) {
                RefundBuilder builder = new TransactionParameters.Builder()
                        .refund(template.getReferencedTransactionIdentifier())
                        .subject(template.getSubject())
                        .customIdentifier(template.getCustomIdentifier());
                if (template.getAmount() != null) {
                    builder.amountAndCurrency(template.getAmount(), template.getCurrency());
                }
                return builder.build();
            }
            return new TransactionParameters.Builder()
                    .refund(template.getAmount(), template.getCurrency())
                    .subject(template.getSubject())
                    .customIdentifier(template.getCustomIdentifier())
                    .statementDescriptor(template.getStatementDescriptor())
                    .build();
        }
        return new TransactionParameters.Builder()
                .charge(template.getAmount(), template.getCurrency())
                .subject(template.getSubject())
                .customIdentifier(template.getCustomIdentifier())
                .statementDescriptor(template.getStatementDescriptor())
                .build();
    }
}
