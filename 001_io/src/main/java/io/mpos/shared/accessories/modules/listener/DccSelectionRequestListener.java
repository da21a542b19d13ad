package io.mpos.shared.accessories.modules.listener;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

/**
 * The currency the consumer selected for a dynamic currency conversion.
 */
public interface DccSelectionRequestListener {

    void originalSelected(Transaction transaction);

    void convertedSelected(Transaction transaction);

    void aborted(Transaction transaction);

    void timeout(Transaction transaction);

    void failure(Transaction transaction, MposError error);
}
