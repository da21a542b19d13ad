/*
 * Carries the tag, transaction mode and transaction parameters of an amend request. All three are
 * set only in the constructor and have no setters. build passes the builder itself to a new
 * MasterMessage.
 */
package io.sydatra.payserver.bridge.model.message.builder.request;

import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.parameters.TransactionParameters;
import io.sydatra.payserver.bridge.model.message.MasterMessage;

public class AmendTransactionRequestBuilder {
    private String tag;
    private TransactionMode transactionMode;
    private TransactionParameters transactionParameters;

    public AmendTransactionRequestBuilder(String tag, TransactionMode transactionMode, TransactionParameters transactionParameters) {
        this.tag = tag;
        this.transactionMode = transactionMode;
        this.transactionParameters = transactionParameters;
    }

    /**
     * Each call creates a new MasterMessage from the same builder values.
     */
    public MasterMessage build() {
        return new MasterMessage(this);
    }

    public String getTag() {
        return tag;
    }

    public TransactionMode getTransactionMode() {
        return transactionMode;
    }

    public TransactionParameters getTransactionParameters() {
        return transactionParameters;
    }
}
