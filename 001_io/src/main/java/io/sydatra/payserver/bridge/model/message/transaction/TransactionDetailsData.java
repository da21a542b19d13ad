/*
 * Holds extra figures for a transaction: an application fee and an included tip amount as
 * BigDecimal, a metadata map from string to string, and the tip-adjust status from io.mpos. Each
 * field is nullable and stored by reference.
 */
package io.sydatra.payserver.bridge.model.message.transaction;

import io.mpos.transactions.TipAdjustStatus;

import java.math.BigDecimal;
import java.util.Map;

public class TransactionDetailsData {
    private BigDecimal applicationFee;
    private BigDecimal includedTipAmount;
    /**
     * The caller's own map instance is kept and returned, so later changes to it show up here and
     * in toString.
     */
    private Map<String, String> metadata;
    private TipAdjustStatus tipAdjustStatus;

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

    public TipAdjustStatus getTipAdjustStatus() {
        return tipAdjustStatus;
    }

    public void setTipAdjustStatus(TipAdjustStatus tipAdjustStatus) {
        this.tipAdjustStatus = tipAdjustStatus;
    }

    @Override
    public String toString() {
        // Map.toString renders metadata as {key=value, ...}, and any unset field prints as null.
        final StringBuilder sb = new StringBuilder("TransactionDetailsData{");
        sb.append("applicationFee=").append(applicationFee);
        sb.append(", includedTipAmount=").append(includedTipAmount);
        sb.append(", metadata=").append(metadata);
        sb.append(", tipAdjustStatus=").append(tipAdjustStatus);
        sb.append('}');
        return sb.toString();
    }
}
