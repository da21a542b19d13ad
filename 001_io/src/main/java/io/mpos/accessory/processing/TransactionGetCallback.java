/*
 * Adapts a backend reply for one transaction lookup to a StringTransactionCallback. A successful
 * reply is converted into a Transaction with the processor's converter, a failure is passed on
 * unchanged, and both carry the identifier the lookup was started with.
 */
package io.mpos.accessory.processing;

import io.mpos.errors.MposError;
import io.mpos.internal.processing.callback.StringTransactionCallback;
import io.mpos.backend.request.ApiRequest;
import io.mpos.backend.request.ResponseCallback;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionInBodyServicesResponseDTO;
import io.mpos.transactions.Transaction;

/**
 * a response callback implementation for single transaction GET requests
 */
final class TransactionGetCallback implements ResponseCallback {

    private StringTransactionCallback callback;
    private String transactionIdentifier;
    private SydatraTxQueryProcessor outer;

    TransactionGetCallback(SydatraTxQueryProcessor outer, StringTransactionCallback callback, String identifier) {
        this.outer = outer;
        this.callback = callback;
        this.transactionIdentifier = identifier;
    }

    @Override
    public final void onSuccess(ApiRequest request, Object result) {
        // The cast expects the request to have produced this DTO type; any other result type
        // throws ClassCastException here.
        BackendTransactionInBodyServicesResponseDTO response = (BackendTransactionInBodyServicesResponseDTO)result;
        Transaction transaction = outer.converter.createTransactionFromBackendTransactionDTO(response.getData(), response.getEmbedded());
        // This adapter always passes null as the third argument.
        callback.success(transactionIdentifier, transaction, null);
    }

    @Override
    public final void onFailure(ApiRequest request, MposError error) {
        callback.failure(transactionIdentifier, error);
    }
}
