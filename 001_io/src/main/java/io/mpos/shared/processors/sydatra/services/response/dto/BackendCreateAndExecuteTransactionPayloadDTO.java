/*
 * Wraps a single transaction object as the body of a create-and-execute call. Under NON_NULL, a
 * payload whose transaction was never set serializes to an empty JSON object.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Body of a create-and-execute call.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendCreateAndExecuteTransactionPayloadDTO {
    private BackendCreateAndExecuteTransactionDTO transaction;

    public BackendCreateAndExecuteTransactionDTO getTransaction() {
        return transaction;
    }

    public void setTransaction(BackendCreateAndExecuteTransactionDTO transaction) {
        this.transaction = transaction;
    }

    @Override
    public String toString() {
        return "BackendCreateAndExecuteTransactionPayloadDTO{" +
                "transaction=" + transaction +
                '}';
    }
}
