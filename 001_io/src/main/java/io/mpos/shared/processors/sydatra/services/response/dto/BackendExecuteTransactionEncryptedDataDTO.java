/*
 * Pairs an encrypted data string with its ksn; the card-present DTO uses this one type for its
 * sred, pin and mac blocks. Equality and hashing cover both fields.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

public class BackendExecuteTransactionEncryptedDataDTO {

    private String data;
    private String ksn;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getKsn() {
        return ksn;
    }

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) { return false; }

        BackendExecuteTransactionEncryptedDataDTO other = (BackendExecuteTransactionEncryptedDataDTO) obj;

        // Null-safe: two nulls match, otherwise String.equals decides.
        if (data != null ? !data.equals(other.data) : other.data != null) { return false; }
        if (ksn != null ? !ksn.equals(other.ksn) : other.ksn != null) { return false; }

        return true;
    }

    @Override
    public int hashCode() {
        int result = 0;
        // Example: a data hash of 5 and a ksn hash of 2 give 31*5+2 = 157, and both null gives 0.
        result = 31 * result + (data != null ? data.hashCode() : 0);
        result = 31 * result + (ksn != null ? ksn.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "BackendExecuteTransactionEncryptedDataDTO{" +
                "data='" + data + '\'' +
                ", ksn='" + ksn + '\'' +
                '}';
    }
}
