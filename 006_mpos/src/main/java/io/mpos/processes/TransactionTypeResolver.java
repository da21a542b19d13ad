package io.mpos.processes;

import io.mpos.transactions.TransactionType;
import io.mpos.transactions.parameters.TransactionParameters;

/**
 * The transaction type that transaction parameters ask for.
 */
public final class TransactionTypeResolver {

    private TransactionTypeResolver() {
    }

    /**
     * Null parameters, or parameters without a type, give null.
     */
    public static TransactionType resolve(TransactionParameters transactionParameters) {
        return transactionParameters != null ? transactionParameters.getType() : null;
    }
}
