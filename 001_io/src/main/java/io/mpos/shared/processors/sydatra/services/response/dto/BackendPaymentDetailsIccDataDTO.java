/*
 * Holds four ICC data strings named arqc, arpc, aac and tc for the payment details; Jackson leaves
 * out whichever of them are null when writing it. Equality, hashing and the text form cover all
 * four.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendPaymentDetailsIccDataDTO {

    String arqc;
    String arpc;
    String aac;
    String tc;

    public BackendPaymentDetailsIccDataDTO() {

    }

    public String getArqc() {
        return arqc;
    }

    public void setArqc(String arqc) {
        this.arqc = arqc;
    }

    public String getArpc() {
        return arpc;
    }

    public void setArpc(String arpc) {
        this.arpc = arpc;
    }

    public String getAac() {
        return aac;
    }

    public void setAac(String aac) {
        this.aac = aac;
    }

    public String getTc() {
        return tc;
    }

    public void setTc(String tc) {
        this.tc = tc;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        BackendPaymentDetailsIccDataDTO other = (BackendPaymentDetailsIccDataDTO) obj;

        // equals checks aac, arpc, arqc and tc in alphabetical order, while hashCode folds arqc,
        // arpc, aac and tc; the orders differ, but the two still agree because both use all four
        // fields.
        if (aac != null ? !aac.equals(other.aac) : other.aac != null) {
            return false;
        }
        if (arpc != null ? !arpc.equals(other.arpc) : other.arpc != null) {
            return false;
        }
        if (arqc != null ? !arqc.equals(other.arqc) : other.arqc != null) {
            return false;
        }
        if (tc != null ? !tc.equals(other.tc) : other.tc != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Example: with only tc set, at hash 7, the result is 7, because nothing is multiplied
        // after the last field; with only arqc set, at hash 7, it is 7*31^3 = 208537.
        int result = arqc != null ? arqc.hashCode() : 0;
        result = 31 * result + (arpc != null ? arpc.hashCode() : 0);
        result = 31 * result + (aac != null ? aac.hashCode() : 0);
        result = 31 * result + (tc != null ? tc.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "BackendPaymentDetailsIccDataDTO{" +
                "arqc='" + arqc + '\'' +
                ", arpc='" + arpc + '\'' +
                ", aac='" + aac + '\'' +
                ", tc='" + tc + '\'' +
                '}';
    }
}
