/*
 * Mutable holder for a transaction's application fee, included tip amount and string metadata,
 * exposed through plain TransactionDetails getters and setters.
 */
package io.mpos.transactions;

import java.math.BigDecimal;
import java.util.Map;

public class DefaultTransactionDetails implements TransactionDetails {

    private BigDecimal applicationFee;
    private BigDecimal includedTipAmount;
    private Map<String, String> metadata;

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

    /**
     * The map reference is stored as given, so later changes by the caller show through
     * getMetadata.
     */
    public void setMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }

    @Override
    public String toString() {
        // Prints all three fields, and any field that was never set appears as null.
        return "DefaultTransactionDetails{" +
                "applicationFee=" + applicationFee +
                ", includedTipAmount=" + includedTipAmount +
                ", metadata=" + metadata +
                '}';
    }
}
