/*
 * Request payload for starting a transaction, bound through its setters and checked with Bean
 * Validation. The class-level constraint governs the session identifier and transaction
 * parameters. Cascaded validation covers the transaction and account parameters, and the mode
 * defaults to ONLINE.
 */
package io.sydatra.payserver.bridge.model.message.request;

import io.mpos.transactions.TransactionMode;
import io.sydatra.payserver.bridge.model.message.request.executetransaction.ExecuteTransactionRequestAccountParameters;
import io.sydatra.payserver.bridge.model.message.request.executetransaction.ExecuteTransactionRequestParameters;
import io.sydatra.payserver.bridge.model.message.request.executetransaction.ExecuteTransactionRequestProcessParameters;
import io.sydatra.payserver.bridge.model.validation.custom.ExactlyOneNotNull;

import javax.validation.Valid;

/**
 * Starts a transaction either for an existing session or from transaction parameters (with account
 * parameters for a wallet payment), never both.
 */
@ExactlyOneNotNull(fields = {"sessionIdentifier", "transactionParameters"})
public class ExecuteTransactionRequest {
    // Only one of this and transactionParameters may be set, as the class-level constraint
    // requires.
    private String sessionIdentifier;

    // @Valid applies the parameters' own constraints whenever they are present; a null value is
    // not cascaded into.
    @Valid
    private ExecuteTransactionRequestParameters transactionParameters;

    // Validated in cascade like the transaction parameters; it is not part of the exactly-one
    // rule, so it may be null or set alongside either choice.
    @Valid
    private ExecuteTransactionRequestAccountParameters accountParameters;

    // Has no @Valid, so constraints declared inside the process parameters are not checked through
    // this request.
    private ExecuteTransactionRequestProcessParameters processParameters;

    // Defaults to ONLINE when the JSON leaves the mode out; an explicit null replaces the default.
    private TransactionMode mode = TransactionMode.ONLINE;

    public String getSessionIdentifier() {
        return sessionIdentifier;
    }

    public void setSessionIdentifier(String sessionIdentifier) {
        this.sessionIdentifier = sessionIdentifier;
    }

    public ExecuteTransactionRequestParameters getTransactionParameters() {
        return transactionParameters;
    }

    public void setTransactionParameters(ExecuteTransactionRequestParameters transactionParameters) {
        this.transactionParameters = transactionParameters;
    }

    public ExecuteTransactionRequestAccountParameters getAccountParameters() {
        return accountParameters;
    }

    public void setAccountParameters(ExecuteTransactionRequestAccountParameters accountParameters) {
        this.accountParameters = accountParameters;
    }

    public ExecuteTransactionRequestProcessParameters getProcessParameters() {
        return processParameters;
    }

    public void setProcessParameters(ExecuteTransactionRequestProcessParameters processParameters) {
        this.processParameters = processParameters;
    }

    public TransactionMode getMode() {
        return mode;
    }

    public void setMode(TransactionMode mode) {
        this.mode = mode;
    }

    // Lists every field, including nested parameters, through their own toString.
    @Override
    public String toString() {
        return "ExecuteTransactionRequest{" +
                "sessionIdentifier='" + sessionIdentifier + '\'' +
                ", transactionParameters=" + transactionParameters +
                ", accountParameters=" + accountParameters +
                ", processParameters=" + processParameters +
                ", mode=" + mode +
                '}';
    }
}
