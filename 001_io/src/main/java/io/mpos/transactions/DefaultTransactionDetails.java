/*
 * Mutable holder for a transaction's application fee, included tip, string metadata and tip-adjust
 * status, filled by setters and updated in place by merging other details.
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
	 * Copies each non-null field of details over this one, so a null in the update never erases a
	 * known value. Example: this fee 1.00 and tip null, other fee null and tip 2.00, gives fee
	 * 1.00 and tip 2.00. A stored tip status other than UNKNOWN survives every later merge.
	 * details must be non-null and a DefaultTransactionDetails, or the cast and getter calls
	 * throw.
	 */
	public void mergeWithTransactionDetails(TransactionDetails details) {
        DefaultTransactionDetails other = (DefaultTransactionDetails)details;
        if (other.getApplicationFee() != null)
            applicationFee = other.getApplicationFee();
        if (other.getIncludedTipAmount() != null)
        	includedTipAmount = other.getIncludedTipAmount();
        // Takes the other object's map reference itself, so both instances then share one map.
        if (other.getMetadata() != null)
        	metadata = other.getMetadata();
        // tipAdjustStatus is replaced only while this one is still null or UNKNOWN.
        if (other.getTipAdjustStatus() != null && (tipAdjustStatus == null || tipAdjustStatus == TipAdjustStatus.UNKNOWN))
        	tipAdjustStatus = other.getTipAdjustStatus();
    }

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
