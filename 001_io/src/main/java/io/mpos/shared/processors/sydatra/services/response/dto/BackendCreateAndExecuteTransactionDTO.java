/*
 * Holds one transaction for a combined create-and-execute call: an identifier plus nested
 * registration parameters and wallet objects, filled through the setters by callers or by Jackson.
 * Because of the NON_NULL rule on the class, Jackson leaves out any of the three fields that is
 * still null when it writes the JSON.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A transaction that is created and executed in one call.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendCreateAndExecuteTransactionDTO {
    private String identifier;
    private BackendTransactionRegistrationDTO parameters;
    private BackendTransactionWalletDTO wallet;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public BackendTransactionRegistrationDTO getParameters() {
        return parameters;
    }

    public void setParameters(BackendTransactionRegistrationDTO parameters) {
        this.parameters = parameters;
    }

    public BackendTransactionWalletDTO getWallet() {
        return wallet;
    }

    public void setWallet(BackendTransactionWalletDTO wallet) {
        this.wallet = wallet;
    }

    @Override
    public String toString() {
        // The nested objects are printed through their own toString, and a field that is null
        // appears as the text null.
        return "BackendCreateAndExecuteTransactionDTO{" +
                "identifier=" + identifier +
                ", parameters=" + parameters +
                ", wallet=" + wallet +
                '}';
    }
}
