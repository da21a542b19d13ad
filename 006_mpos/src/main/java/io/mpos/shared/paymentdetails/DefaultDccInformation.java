/*
 * Holds the fixed values of one dynamic currency conversion: the original and converted amounts
 * and currencies, the exchange rate, the margin and a conversion hint. All fields are final and
 * set once in a constructor, either directly or copied from a transaction.
 */
package io.mpos.shared.paymentdetails;

import io.mpos.paymentdetails.DccInformation;
import io.mpos.transactions.Currency;
import io.mpos.transactions.Transaction;

import java.math.BigDecimal;

public class DefaultDccInformation implements DccInformation {

	private final BigDecimal originalAmount;
	private final Currency originalCurrency;
	private final BigDecimal convertedAmount;
	private final Currency convertedCurrency;
	private final BigDecimal exchangeRate;
	private final BigDecimal margin;
	private final String conversionHint;

	public DefaultDccInformation(final BigDecimal originalAmount,
								 final Currency originalCurrency,
								 final BigDecimal convertedAmount,
								 final Currency convertedCurrency,
								 final BigDecimal exchangeRate,
								 final BigDecimal margin,
								 final String conversionHint) {

		this.originalAmount = originalAmount;
		this.originalCurrency = originalCurrency;
		this.convertedAmount = convertedAmount;
		this.convertedCurrency = convertedCurrency;
		this.exchangeRate = exchangeRate;
		this.margin = margin;
		this.conversionHint = conversionHint;
	}

	/**
	 * Takes the amount and currency from the transaction itself and the other five values from its
	 * DCC details, so getDccDetails must return a non-null object, or a NullPointerException is
	 * thrown. The margin is the details' markup, and the exchange rate is its rate.
	 */
	public DefaultDccInformation(Transaction transaction) {
		this(
				transaction.getAmount(),
				transaction.getCurrency(),
				transaction.getDccDetails().getConvertedAmount(),
				transaction.getDccDetails().getConvertedCurrency(),
				transaction.getDccDetails().getRate(),
				transaction.getDccDetails().getMarkup(),
				transaction.getDccDetails().getConversionHint()
		);
	}

	@Override
	public BigDecimal getOriginalAmount() {
		return originalAmount;
	}

	@Override
	public Currency getOriginalCurrency() {
		return originalCurrency;
	}

	@Override
	public BigDecimal getConvertedAmount() {
		return convertedAmount;
	}

	@Override
	public Currency getConvertedCurrency() {
		return convertedCurrency;
	}

	@Override
	public BigDecimal getExchangeRate() {
		return exchangeRate;
	}

	@Override
	public BigDecimal getMargin() {
		return margin;
	}

	@Override
	public String getConversionHint() {
		return conversionHint;
	}
}
