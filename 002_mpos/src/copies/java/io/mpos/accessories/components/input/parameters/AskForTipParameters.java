/*
 * Holds the values for a tip request on an accessory. The Builder takes the transaction amount and
 * currency in its constructor and an optional suggested tip through a chained setter. build()
 * copies these into a new parameters object that exposes them only through getters.
 */
package io.mpos.accessories.components.input.parameters;

import io.mpos.transactions.Currency;

import java.math.BigDecimal;

public class AskForTipParameters {

	private BigDecimal mTransactionAmount;
	private Currency mCurrency;
	private BigDecimal mSuggestedAmount;

	/**
	 * The private no-argument constructor means the class can only be created through the Builder.
	 */
	private AskForTipParameters() {
		//Not constructable
	}

	/**
	 * This is package-private and called by Builder.build(). mSuggestedAmount stays null unless
	 * suggestedAmount(...) was called.
	 */
	AskForTipParameters(Builder builder) {
		this.mTransactionAmount = builder.transactionAmount;
		this.mCurrency = builder.currency;
		this.mSuggestedAmount = builder.suggestedAmount;
	}

	public BigDecimal getTransactionAmount() {
		return mTransactionAmount;
	}

	public Currency getCurrency() {
		return mCurrency;
	}

	public BigDecimal getSuggestedAmount() {
		return mSuggestedAmount;
	}

	public static class Builder {

		BigDecimal transactionAmount;
		Currency currency;
		BigDecimal suggestedAmount;

		public Builder(BigDecimal transactionAmount, Currency currency) {
			this.transactionAmount = transactionAmount;
			this.currency = currency;
		}

		public Builder suggestedAmount(BigDecimal suggestedAmount) {
			this.suggestedAmount = suggestedAmount;
			return this;
		}

		public AskForTipParameters build() {
			return new AskForTipParameters(this);
		}

	}
}
