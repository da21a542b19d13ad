/*
 * Wraps a single SRED data block, handing equality, hashing and the string form to that block, or
 * treating it as absent when it is null.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

public class BackendEncryptedDataDTO {
    private BackendSredDataDTO sred;

    @Override
    public String toString() {
        return "BackendEncryptedDataDTO{" +
                "sred=" + sred +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BackendEncryptedDataDTO that = (BackendEncryptedDataDTO) o;

        return sred != null ? sred.equals(that.sred) : that.sred == null;

    }

    @Override
    public int hashCode() {
        // The hash is exactly the wrapped block's hash, or 0 when none is set, which keeps it
        // consistent with equals.
        return sred != null ? sred.hashCode() : 0;
    }

    public BackendSredDataDTO getSred() {
        return sred;
    }

    public void setSred(BackendSredDataDTO sred) {
        this.sred = sred;
    }
}
