/*
 * Adapts a backend reply for a filtered transaction list to a FilteredTransactionsCallback,
 * converting the listed DTOs and their embedded data into Transaction objects with the processor's
 * converter. The filter, order flag, offset and limit of the originating query are kept and echoed
 * back with either the result or the error, so the receiver can match a page to its query.
 */
package io.mpos.accessory.processing;

import io.mpos.errors.MposError;
import io.mpos.internal.processing.callback.FilteredTransactionsCallback;
import io.mpos.backend.request.ApiRequest;
import io.mpos.backend.request.ResponseCallback;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionListResponseDTO;
import io.mpos.transactionprovider.FilterParameters;
import io.mpos.transactions.Transaction;

import java.util.List;

final class TransactionListCallback implements ResponseCallback {

    private FilteredTransactionsCallback callback;
    private FilterParameters parameters;
    /**
     * Holds the reverseOrder argument, and offset holds the skip argument.
     */
    private boolean flag;
    private int offset;
    private int limit;
    private SydatraTxQueryProcessor outer;

    TransactionListCallback(SydatraTxQueryProcessor outer, FilteredTransactionsCallback callback, FilterParameters filter,
                            boolean reverseOrder, int skip, int limit) {
        this.outer = outer;
        this.callback = callback;
        this.parameters = filter;
        this.flag = reverseOrder;
        this.offset = skip;
        this.limit = limit;
    }

    @Override
    public final void onSuccess(ApiRequest request, Object result) {
        BackendTransactionListResponseDTO response = (BackendTransactionListResponseDTO)result;
        List<Transaction>transactions= outer.converter.createTransactionListFromBackendTransactionListDTO(response.getData(), response.getEmbedded());
        callback.success(parameters, flag, offset, limit, transactions);
    }

    @Override
    public final void onFailure(ApiRequest request, MposError error) {
        callback.failure(parameters, flag, offset, limit, error);
    }
}
