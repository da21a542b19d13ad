/*
 * Carries a transaction together with a free-text reason. NON_NULL drops a null reason or
 * transaction from the JSON it produces.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendVoidFinalizeTransactionPayloadDTO {
    BackendTransactionDTO transaction;
    String reason;

    public BackendTransactionDTO getTransaction() {
        return transaction;
    }

    public void setTransaction(BackendTransactionDTO transaction) {
        this.transaction = transaction;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BackendVoidFinalizeTransactionPayloadDTO that = (BackendVoidFinalizeTransactionPayloadDTO) o;

        // The reason is checked before the transaction, which differs from the order in hashCode.
        // Both methods still read the same two fields, so they stay consistent.
        if (reason != null ? !reason.equals(that.reason) : that.reason != null) return false;
        return transaction != null ? transaction.equals(that.transaction) : that.transaction == null;
    }

    @Override
    public int hashCode() {
        // With only the reason "A" set, the result is 31*0 + 65 = 65. With both fields null it is
        // 0.
        int result = (transaction != null ? transaction.hashCode() : 0);
        result = 31 * result + (reason != null ? reason.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "BackendVoidFinalizeTransactionPayloadDTO{" +
                "transaction=" + transaction +
                ", reason='" + reason + '\'' +
                '}';
    }
}
