/*
 * Request payload for fetching one transaction, bound through its setters. Bean Validation
 * requires an identifier.
 */
package io.sydatra.payserver.bridge.model.message.request;

import io.mpos.transactions.TransactionMode;

import org.hibernate.validator.constraints.NotBlank;

/**
 * Looks up one transaction by its identifier, online unless the mode says otherwise.
 */
public class GetTransactionRequest {
    @NotBlank
    private String transactionIdentifier;

    /**
     * ONLINE applies when the mode is omitted; an explicit null replaces it.
     */
    private TransactionMode mode = TransactionMode.ONLINE;

    public String getTransactionIdentifier() {
        return transactionIdentifier;
    }

    public void setTransactionIdentifier(String transactionIdentifier) {
        this.transactionIdentifier = transactionIdentifier;
    }

    public TransactionMode getMode() {
        return mode;
    }

    public void setMode(TransactionMode mode) {
        this.mode = mode;
    }

    @Override
    public String toString() {
        return "GetTransactionRequest{" +
                "transactionIdentifier='" + transactionIdentifier + '\'' +
                ", mode=" + mode +
                '}';
    }
}
