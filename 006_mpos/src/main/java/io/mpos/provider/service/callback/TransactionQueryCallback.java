/*
 * Reports one page of a transaction query. Success and failure both hand back the filter, receipt
 * flag, page and page size the query used, so each outcome can be matched to its request.
 */
package io.mpos.provider.service.callback;

import io.mpos.errors.MposError;
import io.mpos.transactionprovider.FilterParameters;
import io.mpos.transactions.Transaction;
import java.util.List;

/**
 * The outcome of a paged transaction query.
 */
public interface TransactionQueryCallback {

    void success(FilterParameters filterParameters, boolean includeReceipts, int page, int pageSize, List<Transaction> transactions);

    void failure(FilterParameters filterParameters, boolean includeReceipts, int page, int pageSize, MposError error);
}
