/*
 * Holds the embedded receipts when each one arrives as a list rather than as a single object.
 * Equality and hashing rely on List.equals and List.hashCode, which work element by element in
 * order.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import java.util.List;

public class BackendTransactionResponseEmbeddedListsDTO {
    List<BackendTransactionReceiptDTO> merchantReceipt;
    List<BackendTransactionReceiptDTO> customerReceipt;

    public List<BackendTransactionReceiptDTO> getMerchantReceipt() {
        return merchantReceipt;
    }

    public void setMerchantReceipt(List<BackendTransactionReceiptDTO> merchantReceipt) {
        this.merchantReceipt = merchantReceipt;
    }

    public List<BackendTransactionReceiptDTO> getCustomerReceipt() {
        return customerReceipt;
    }

    public void setCustomerReceipt(List<BackendTransactionReceiptDTO> customerReceipt) {
        this.customerReceipt = customerReceipt;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BackendTransactionResponseEmbeddedListsDTO that = (BackendTransactionResponseEmbeddedListsDTO) o;

        // List equality is ordered, so two DTOs holding the same receipts in a different order are
        // not equal.
        if (merchantReceipt != null ? !merchantReceipt.equals(that.merchantReceipt) : that.merchantReceipt != null)
            return false;
        return customerReceipt != null ? customerReceipt.equals(that.customerReceipt) : that.customerReceipt == null;
    }

    @Override
    public int hashCode() {
        // With both lists null the result is 0. With only customerReceipt set, whose list hash is
        // h, the result is 31*0 + h = h.
        int result = (merchantReceipt != null ? merchantReceipt.hashCode() : 0);
        result = 31 * result + (customerReceipt != null ? customerReceipt.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "BackendTransactionResponseEmbeddedListDTO{" +
                "merchantReceipt=" + merchantReceipt +
                ", customerReceipt=" + customerReceipt +
                '}';
    }
}
