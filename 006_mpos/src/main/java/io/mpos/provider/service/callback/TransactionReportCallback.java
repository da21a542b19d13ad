package io.mpos.provider.service.callback;

import io.mpos.errors.MposError;
import io.mpos.transactions.DccDetails;
import io.mpos.transactions.Transaction;

/**
 * The outcome of reporting a transaction for a currency conversion.
 */
public interface TransactionReportCallback {

    void success(Transaction transaction, DccDetails dccDetails);

    void failure(Transaction transaction, MposError error);
}
