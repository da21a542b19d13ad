package io.mpos.provider.service.callback;

import io.mpos.errors.MposError;
import io.mpos.transactions.offline.SubmittedTransaction;
import java.util.List;

/**
 * The outcome of syncing stored transactions with the backend.
 */
public interface SyncCallback {

    void success(List<SubmittedTransaction> submittedTransactions);

    void failure(MposError error);
}
