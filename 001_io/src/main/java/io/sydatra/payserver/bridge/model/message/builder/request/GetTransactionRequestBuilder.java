/*
 * Carries the tag, the identifier of the transaction to fetch and the mode to fetch it in. The
 * values are set once in the constructor, and build passes the builder itself to a new
 * MasterMessage.
 */
package io.sydatra.payserver.bridge.model.message.builder.request;

import io.mpos.transactions.TransactionMode;
import io.sydatra.payserver.bridge.model.message.MasterMessage;

public class GetTransactionRequestBuilder {
    private String tag;
    private String transactionIdentifier;
    private TransactionMode transactionMode;

    /**
     * No default mode is applied here, so a null mode passed in stays null.
     */
    public GetTransactionRequestBuilder(String tag, String transactionIdentifier, TransactionMode transactionMode) {
        this.tag = tag;
        this.transactionIdentifier = transactionIdentifier;
        this.transactionMode = transactionMode;
    }

    public MasterMessage build() {
        return new MasterMessage(this);
    }

    public String getTag() {
        return tag;
    }

    public String getTransactionIdentifier() {
        return transactionIdentifier;
    }

    public TransactionMode getTransactionMode() {
        return transactionMode;
    }
}
