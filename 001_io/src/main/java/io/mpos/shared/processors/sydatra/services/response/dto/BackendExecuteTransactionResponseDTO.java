/*
 * Top-level response of a transaction execution call: a status string and the
 * BackendTransactionDTO it carries. The fields are package-private, so code in this package can
 * set them directly as well as through the setters.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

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

        // equals and hashCode check status and data for null, so either may be unset
        // when these methods are used.
        if (data != null ? !data.equals(other.data) : other.data != null) {
            return false;
        }
        if (status != null ? !status.equals(other.status) : other.status != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // The hash starts from status and then folds in data by 31; equals checks data first,
        // which makes no difference, since both must match. Example: both fields null gives 0.
        int result = status != null ? status.hashCode() : 0;
        result = 31 * result + (data != null ? data.hashCode() : 0);
        return result;
    }
}
