/*
 * Callbacks through which a transaction step reports its result: approval, decline, identification
 * and alternative card each pass the Transaction, while a failure passes the MposError instead.
 */
package io.mpos.accessories.vipa.operations.callbacks;

import io.mpos.accessories.vipa.commands.VipaHandler;
import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

/**
 * Transaction step outcomes. Every callback names the handler that produced it.
 */
public interface TransactionOutcomeListener {
    void onApproved(VipaHandler handler, Transaction transaction);

    void onDeclined(VipaHandler handler, Transaction transaction);

    void onIdentified(VipaHandler handler, Transaction transaction);

    void onAlternativeCard(VipaHandler handler, Transaction transaction);

    void onFailure(VipaHandler handler, MposError mposError);
}
