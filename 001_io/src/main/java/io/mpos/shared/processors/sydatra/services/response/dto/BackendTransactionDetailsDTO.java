/*
 * Holds optional per-transaction details that Jackson writes and reads through the getters and
 * setters. The registration payload nests it as its details object. Null fields are left out of
 * the JSON, but the primitive tipAdjustable flag is always written because it cannot be null.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.mpos.shared.processors.sydatra.services.response.AmountJsonSerializer;

import java.math.BigDecimal;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendTransactionDetailsDTO {
    /**
     * AmountJsonSerializer is only reached for a non-null fee, because the class-level NON_NULL
     * rule drops a null fee before any serializer runs.
     */
    @JsonSerialize(using = AmountJsonSerializer.class)
    private BigDecimal applicationFee;

    @JsonSerialize(using = AmountJsonSerializer.class)
    private BigDecimal includedTipAmount;

    private Map<String, String> metadata;

    private String tipAdjustStatus;

    /**
     * Defaults to false, so JSON without this key leaves it false.
     */
    private boolean tipAdjustable;

    public BigDecimal getApplicationFee() {
        return applicationFee;
    }

    public void setApplicationFee(BigDecimal applicationFee) {
        this.applicationFee = applicationFee;
    }

    public BigDecimal getIncludedTipAmount() {
        return includedTipAmount;
    }

    public void setIncludedTipAmount(BigDecimal includedTipAmount) {
        this.includedTipAmount = includedTipAmount;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }

    public String getTipAdjustStatus() {
        return tipAdjustStatus;
    }

    public void setTipAdjustStatus(String tipAdjustStatus) {
        this.tipAdjustStatus = tipAdjustStatus;
    }

    public boolean isTipAdjustable() {
        return tipAdjustable;
    }

    public void setTipAdjustable(boolean tipAdjustable) {
        this.tipAdjustable = tipAdjustable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BackendTransactionDetailsDTO dto = (BackendTransactionDetailsDTO) o;

        if (tipAdjustable != dto.tipAdjustable) return false;
        // BigDecimal.equals also compares scale, so fees of 1.0 and 1.00 make otherwise equal
        // instances unequal.
        if (applicationFee != null ? !applicationFee.equals(dto.applicationFee) : dto.applicationFee != null)
            return false;
        if (includedTipAmount != null ? !includedTipAmount.equals(dto.includedTipAmount) : dto.includedTipAmount != null)
            return false;
        // Map equality ignores insertion order, so the same key/value pairs added in a different
        // order still compare equal.
        if (metadata != null ? !metadata.equals(dto.metadata) : dto.metadata != null) return false;
        return tipAdjustStatus != null ? tipAdjustStatus.equals(dto.tipAdjustStatus) : dto.tipAdjustStatus == null;
    }

    @Override
    public int hashCode() {
        // Each field is folded in as 31 * result + hash, with 0 for null and 1 or 0 for the flag.
        // With every reference null and tipAdjustable true, the result is 1.
        int result = applicationFee != null ? applicationFee.hashCode() : 0;
        result = 31 * result + (includedTipAmount != null ? includedTipAmount.hashCode() : 0);
        result = 31 * result + (metadata != null ? metadata.hashCode() : 0);
        result = 31 * result + (tipAdjustStatus != null ? tipAdjustStatus.hashCode() : 0);
        result = 31 * result + (tipAdjustable ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "BackendTransactionDetailsDTO{" +
                "applicationFee=" + applicationFee +
                ", includedTipAmount=" + includedTipAmount +
                ", metadata=" + metadata +
                ", tipAdjustStatus='" + tipAdjustStatus + '\'' +
                ", tipAdjustable=" + tipAdjustable +
                '}';
    }
}
