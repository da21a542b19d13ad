/*
 * Holds the refund part of a backend transaction: a status string, a list of process strings and
 * the refunds themselves as BackendRefundTransactionDTO entries. It is filled through its setters
 * and read through its getters. Class-level NON_NULL makes Jackson leave out any field that is
 * null when this object is written.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * Refund details of a transaction.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendRefundDetailsDTO {
    private String status;
    private List<String> process;
    private List<BackendRefundTransactionDTO> refundTransactions;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<String> getProcess() {
        return process;
    }

    public void setProcess(List<String> process) {
        this.process = process;
    }

    public List<BackendRefundTransactionDTO> getRefundTransactions() {
        return refundTransactions;
    }

    public void setRefundTransactions(List<BackendRefundTransactionDTO> refundTransactions) {
        this.refundTransactions = refundTransactions;
    }

    @Override
    public String toString() {
        return "BackendRefundDetailsDTO{" +
                "status=" + status +
                ", process=" + process +
                ", refundTransactions=" + refundTransactions +
                '}';
    }
}
