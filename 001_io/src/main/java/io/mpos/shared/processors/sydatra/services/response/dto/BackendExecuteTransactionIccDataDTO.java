/*
 * Holds the cryptograms of an ICC payment in three hex strings, arqc, tc and aac, any of which may
 * be null. Instances are compared by value, not by identity.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Objects;

/**
 * The cryptograms of an ICC payment, as hex text.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendExecuteTransactionIccDataDTO {
    private String arqc;
    private String tc;
    private String aac;

    public String getArqc() {
        return arqc;
    }

    public void setArqc(String arqc) {
        this.arqc = arqc;
    }

    public String getTc() {
        return tc;
    }

    public void setTc(String tc) {
        this.tc = tc;
    }

    public String getAac() {
        return aac;
    }

    public void setAac(String aac) {
        this.aac = aac;
    }

    /**
     * Instances are equal only when they have the same runtime class and all three fields match.
     * Objects.equals treats two nulls as equal, so an instance with only arqc set to "AB12" equals
     * another with only arqc "AB12".
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BackendExecuteTransactionIccDataDTO that = (BackendExecuteTransactionIccDataDTO) o;
        return Objects.equals(arqc, that.arqc)
                && Objects.equals(tc, that.tc)
                && Objects.equals(aac, that.aac);
    }

    /**
     * Hashes the same three fields that equals compares, so equal instances give equal hash codes
     * and can serve as HashMap keys or HashSet members.
     */
    @Override
    public int hashCode() {
        return Objects.hash(arqc, tc, aac);
    }

    @Override
    public String toString() {
        return "BackendExecuteTransactionIccDataDTO{" +
                "arqc=" + arqc +
                ", tc=" + tc +
                ", aac=" + aac +
                '}';
    }
}
