/*
 * Pairs an encrypted data string with its ksn string, and compares, hashes and prints by both
 * fields, null-safe.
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
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BackendExecuteTransactionEncryptedDataDTO that = (BackendExecuteTransactionEncryptedDataDTO) o;

        // Two nulls count as equal, so two instances with nothing set are equal.
        if (data != null ? !data.equals(that.data) : that.data != null) return false;
        return ksn != null ? ksn.equals(that.ksn) : that.ksn == null;

    }

    @Override
    public int hashCode() {
        // data's hash is multiplied by 31 before ksn's is added; with data null and a ksn hash of
        // 7 the result is 7, and with both null it is 0.
        int result = data != null ? data.hashCode() : 0;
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
