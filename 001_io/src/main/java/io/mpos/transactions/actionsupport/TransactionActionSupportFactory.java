package io.mpos.transactions.actionsupport;

import io.mpos.transactions.TransactionAction;

/**
 * Gives the typed support data of a required action.
 */
public interface TransactionActionSupportFactory {

    ApplicationSelectionTransactionActionSupport createApplications(TransactionAction action, TransactionActionSupport support);
}
