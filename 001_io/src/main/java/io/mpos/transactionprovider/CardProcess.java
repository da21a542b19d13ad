package io.mpos.transactionprovider;

import io.mpos.transactions.CardDetails;

/**
 * A running card reading process.
 */
public interface CardProcess {

    CardDetails getCardDetails();

    boolean canBeAborted();

    boolean requestAbort();
}
