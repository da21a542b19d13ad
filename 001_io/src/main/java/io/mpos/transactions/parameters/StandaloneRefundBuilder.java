package io.mpos.transactions.parameters;

import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionType;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Refund that references no earlier transaction, so amount and currency are given at creation.
 * Unlike RefundBuilder, it also carries statement descriptor, application fee and metadata.
 */
public class StandaloneRefundBuilder {

	TransactionType type;
	BigDecimal amount;
	Currency currency;
	String subject;
	String customIdentifier;
	String statementDescriptor;
	BigDecimal applicationFee;
	Map<String, String> metadata;

	private StandaloneRefundBuilder() {
	}

	StandaloneRefundBuilder(final BigDecimal amount, final Currency currency) {
        this.type = TransactionType.REFUND;
        this.amount = amount;
        this.currency = currency;
    }

	/**
	 * Set the subject of this Refund or override it.
	 * @param subject subject of the Refund
	 * @return ourselves, for fluent use
	 */
	public StandaloneRefundBuilder subject(final String subject) {
		this.subject = subject;
		return this;
	}

	/**
	 * Set a custom identifier for this Refund or override it.
	 * @param customIdentifier custom identifier for the Refund
	 * @return ourselves, for fluent use
	 */
	public StandaloneRefundBuilder customIdentifier(final String customIdentifier) {
		this.customIdentifier = customIdentifier;
		return this;
	}

	/**
	 * Set the statement descriptor for this Refund or override it.
	 * @param statementDescriptor statement descriptor of the Refund
	 * @return ourselves, for fluent use.
	 */
	public StandaloneRefundBuilder statementDescriptor(final String statementDescriptor) {
		this.statementDescriptor = statementDescriptor;
		return this;
	}

	/**
	 * Set the application fee portion of this Refund.
	 * @param applicationFee application fee portion of the amount
	 * @return ourselves, for fluent use.
	 */
	public StandaloneRefundBuilder applicationFee(BigDecimal applicationFee) {
		this.applicationFee = applicationFee;
		return this;
	}
	
	/**
	 * Custom Metadata for this Refund.
	 * @param metadata Metadata as specified
	 * @return ourselves, for fluent use.
	 */
	public StandaloneRefundBuilder metadata(Map<String, String> metadata) {
		// Kept by reference and handed to the built parameters unchanged, so later changes to the
		// map show up there.
		this.metadata = metadata;
		return this;
	}

	/**
	 * Builds the actual standalone refund TransactionParameters object.
	 * @return built TransactionParameters object
	 */
	public TransactionParameters build() {
		// autoCapture, tipAdjustable and includedTipAmount stay false or null in the result.
		return new DefaultTransactionParameters(this);
	}
}
