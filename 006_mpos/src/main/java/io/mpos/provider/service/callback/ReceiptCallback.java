package io.mpos.provider.service.callback;

/**
 * The outcome of fetching the receipt of a transaction.
 */
public interface ReceiptCallback {

    void success(String transactionIdentifier);
}
