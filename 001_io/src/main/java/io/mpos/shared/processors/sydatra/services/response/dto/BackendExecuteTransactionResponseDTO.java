package io.mpos.shared.processors.sydatra.services.response.dto;

/**
 * Fields are package-private, so code in this package may set them directly, bypassing the
 * setters.
 */
public class BackendExecuteTransactionResponseDTO {

    String status;
    BackendTransactionDTO data;

    public BackendExecuteTransactionResponseDTO() {
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public BackendTransactionDTO getData() {
        return data;
    }

    public void setData(BackendTransactionDTO data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "BackendExecuteTransactionResponseDTO{" +
                "status='" + status + '\'' +
                ", data=" + data +
                '}';
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        BackendExecuteTransactionResponseDTO other = (BackendExecuteTransactionResponseDTO) obj;

        // Unlike the other DTOs, equals and hashCode call methods on status and data without null
        // checks. Both must be set before either method is used.
        if (!data.equals(other.data)) {
            return false;
        }
        if (!status.equals(other.status)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = status.hashCode();
        result = 31 * result + data.hashCode();
        return result;
    }
}
