/*
 * Reports the outcome of fetching a receipt, and both callbacks carry the receipt type and
 * identifier so a listener can tell which request a result belongs to.
 */
package io.mpos.provider.listener;

import io.mpos.errors.MposError;
import io.mpos.transactions.receipts.Receipt;
import io.mpos.internal.receipt.ReceiptType;

/**
 * Callbacks for fetching a receipt of a transaction.
 */
public interface FetchReceiptForTransactionListener extends MposListener {
    void onFetchReceiptForTransactionSuccess(ReceiptType receiptType, String identifier, Receipt receipt);

    void onFetchReceiptForTransactionFailure(ReceiptType receiptType, String identifier, MposError error);
}
