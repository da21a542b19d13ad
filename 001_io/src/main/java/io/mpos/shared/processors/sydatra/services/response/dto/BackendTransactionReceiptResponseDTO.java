/*
 * Pairs a status string with one receipt under data, with equality, hashing and text output
 * covering both fields.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

public class BackendTransactionReceiptResponseDTO {

    String status;
    BackendTransactionReceiptDTO data;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public BackendTransactionReceiptDTO getData() {
        return data;
    }

    public void setData(BackendTransactionReceiptDTO data) {
        this.data = data;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BackendTransactionReceiptResponseDTO dto = (BackendTransactionReceiptResponseDTO) o;

        // data is compared before status, the reverse of hashCode's order, which does not change
        // the result.
        if (data != null ? !data.equals(dto.data) : dto.data != null) return false;
        return status != null ? status.equals(dto.status) : dto.status == null;

    }

    @Override
    public int hashCode() {
        // With status hashing to h and data null, the result is 31 * h. When both are null it is
        // 0.
        int result = status != null ? status.hashCode() : 0;
        result = 31 * result + (data != null ? data.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "BackendTransactionReceiptResponseDTO{" +
                "status='" + status + '\'' +
                ", data=" + data +
                '}';
    }
}
