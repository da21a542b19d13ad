/*
 * Holds optional extra data for a transaction: the application fee, an included tip, a metadata
 * map and a tip-adjust status. These are mutable fields behind the TransactionDetails getters and
 * plain setters. mergeWithTransactionDetails folds another details object into this one, so data
 * that arrives in pieces can add up without a missing value erasing one already known.
 */
package io.mpos.transactions;

import java.math.BigDecimal;
import java.util.Map;

public class DefaultTransactionDetails implements TransactionDetails {
    private BigDecimal applicationFee;
    private BigDecimal includedTipAmount;
    private Map<String, String> metadata;
    private TipAdjustStatus tipAdjustStatus;

    @Override
    public BigDecimal getApplicationFee() {
        return applicationFee;
    }

    public void setApplicationFee(BigDecimal applicationFee) {
        this.applicationFee = applicationFee;
    }

    @Override
    public BigDecimal getIncludedTipAmount() {
        return includedTipAmount;
    }

    public void setIncludedTipAmount(BigDecimal includedTipAmount) {
        this.includedTipAmount = includedTipAmount;
    }

    @Override
    public Map<String, String> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }

    @Override
    public TipAdjustStatus getTipAdjustStatus() {
        return tipAdjustStatus;
    }

    public void setTipAdjustStatus(TipAdjustStatus tipAdjustStatus) {
        this.tipAdjustStatus = tipAdjustStatus;
    }

    /**
     * The argument must be a DefaultTransactionDetails, or the cast throws ClassCastException, and
     * a null argument throws NullPointerException at the first getter. The fee, tip and metadata
     * are replaced only by non-null values, so null never clears them. For example, with this fee
     * at 1.00, another fee of null leaves 1.00, while another fee of 2.00 gives 2.00.
     */
    public void mergeWithTransactionDetails(TransactionDetails transactionDetails) {
        DefaultTransactionDetails otherTransactionDetails = (DefaultTransactionDetails) transactionDetails;
        if (otherTransactionDetails.getApplicationFee() != null) {
            this.applicationFee = otherTransactionDetails.getApplicationFee();
        }
        if (otherTransactionDetails.getIncludedTipAmount() != null) {
            this.includedTipAmount = otherTransactionDetails.getIncludedTipAmount();
        }
        if (otherTransactionDetails.getMetadata() != null) {
            // The map reference is taken as is, so both objects then share one map.
            this.metadata = otherTransactionDetails.getMetadata();
        }
        // A status that is still null is treated like UNKNOWN and takes the other object's value.
        if (otherTransactionDetails.getTipAdjustStatus() != null && (this.tipAdjustStatus == null || this.tipAdjustStatus == TipAdjustStatus.UNKNOWN)) {
            // only replace a status that is still unset or unknown
            this.tipAdjustStatus = otherTransactionDetails.getTipAdjustStatus();
        }
    }

    /**
     * Prints all four fields, and null ones show as "null".
     */
    @Override
    public String toString() {
        return "DefaultTransactionDetails{" +
                "applicationFee=" + applicationFee +
                ", includedTipAmount=" + includedTipAmount +
                ", metadata=" + metadata +
                ", tipAdjustStatus=" + tipAdjustStatus +
                '}';
    }
}
