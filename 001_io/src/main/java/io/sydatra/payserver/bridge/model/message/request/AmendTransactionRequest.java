/*
 * Request payload bound from JSON through its setters. Bean Validation checks the amend
 * parameters, and the mode falls back to ONLINE.
 */
package io.sydatra.payserver.bridge.model.message.request;

import io.mpos.transactions.TransactionMode;
import io.sydatra.payserver.bridge.model.message.request.amendtransaction.AmendTransactionRequestParameters;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/**
 * Refunds, captures or adjusts the tip of an earlier transaction.
 */
public class AmendTransactionRequest {
    @Valid
    @NotNull
    private AmendTransactionRequestParameters transactionParameters;

    /**
     * ONLINE applies when the mode is not set; an explicit null replaces it.
     */
    private TransactionMode mode = TransactionMode.ONLINE;

    public AmendTransactionRequestParameters getTransactionParameters() {
        return transactionParameters;
    }

    public void setTransactionParameters(AmendTransactionRequestParameters transactionParameters) {
        this.transactionParameters = transactionParameters;
    }

    public TransactionMode getMode() {
        return mode;
    }

    public void setMode(TransactionMode mode) {
        this.mode = mode;
    }

    @Override
    public String toString() {
        return "AmendTransactionRequest{" +
                "transactionParameters=" + transactionParameters +
                ", mode=" + mode +
                '}';
    }
}
