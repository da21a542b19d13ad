/*
 * Pairs a data string with a ksn string as one SRED block. Either may be null, and equals,
 * hashCode and toString all cover both values.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

public class BackendSredDataDTO {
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
    public String toString() {
        return "BackendSredDataDTO{" +
                "data='" + data + '\'' +
                ", ksn='" + ksn + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BackendSredDataDTO that = (BackendSredDataDTO) o;

        if (data != null ? !data.equals(that.data) : that.data != null) return false;
        return ksn != null ? ksn.equals(that.ksn) : that.ksn == null;

    }

    /**
     * When data is null the first term is 0, so the result is just ksn.hashCode(); for ksn "x"
     * that gives 120.
     */
    @Override
    public int hashCode() {
        int result = data != null ? data.hashCode() : 0;
        result = 31 * result + (ksn != null ? ksn.hashCode() : 0);
        return result;
    }
}
