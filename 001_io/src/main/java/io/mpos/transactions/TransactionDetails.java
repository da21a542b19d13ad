package io.mpos.transactions;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Further details of a transaction: application fee, included tip, metadata and tip adjust status.
 */
public interface TransactionDetails {

	BigDecimal getApplicationFee();

	BigDecimal getIncludedTipAmount();

	Map<String, String> getMetadata();

	TipAdjustStatus getTipAdjustStatus();
}
