package io.mpos.shared.transactions.actionsupport;

import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionsupport.ApplicationSelectionTransactionActionSupport;
import io.mpos.transactions.actionsupport.TransactionActionSupport;
import io.mpos.transactions.actionsupport.TransactionActionSupportFactory;

/**
 * Returns the support data typed for its action, or null when the action or data does not fit.
 */
public class DefaultTransactionActionSupportFactory implements TransactionActionSupportFactory {

    @Override
    public ApplicationSelectionTransactionActionSupport createApplications(TransactionAction action, TransactionActionSupport support) {
        if (action == TransactionAction.APPLICATION_SELECTION && support instanceof ApplicationSelectionTransactionActionSupport) {
            return (ApplicationSelectionTransactionActionSupport) support;
        }
        return null;
    }
}
