package io.mpos.transactionprovider;

import io.mpos.errors.MposError;

/**
 * Hears the end of sending a receipt by email; the error is null when it was sent.
 */
public interface SendReceiptListener {

    void onCompleted(String transactionIdentifier, MposError error);
}
