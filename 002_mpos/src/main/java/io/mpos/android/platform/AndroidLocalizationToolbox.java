/*
 * Formats amounts, dates and transaction status texts for Android. The locale starts as the one in
 * the context's resource configuration and can be replaced through setLocale. Amount formatting
 * and status lookups follow that locale, while the two date methods format through DateUtils from
 * the context alone.
 */
package io.mpos.android.platform;

import android.content.Context;
import android.text.format.DateUtils;

import io.mpos.localization.LocaleFormatter;
import io.mpos.localization.LocaleLocalizationToolbox;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionStatusDetailsCodes;

import java.math.BigDecimal;
import java.util.Locale;

public class AndroidLocalizationToolbox extends LocaleFormatter implements LocaleLocalizationToolbox {
	Context context;
	Locale locale;
	
	public AndroidLocalizationToolbox(final Context context) {
		this.context = context;
		this.locale = this.context.getResources().getConfiguration().locale;
	}
	
	/**
	 * A new wrapper is built with the current locale on every call, so a setLocale takes effect on
	 * the next amount.
	 */
	@Override
	public String formatAmount(final BigDecimal amount, final Currency currency) {
		CurrencyWrapper currencyWrapper = new CurrencyWrapper(currency, this.locale);
		return currencyWrapper.formatAmountAndCurrency(amount);
	}

	/**
	 * Both date methods take milliseconds since the epoch; this one shows date and year without
	 * time, and neither consults the locale field.
	 */
	@Override
	public String formatDate(final long date) {
		return DateUtils.formatDateTime(this.context, date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
	}

	@Override
	public String formatTimeAndDate(final long date) {
		return DateUtils.formatDateTime(this.context, date, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
	}

	/**
	 * Looks the text up by the enum constant's name at the default display size and returns the
	 * first entry with its surrounding whitespace trimmed. A null code, a null result or an empty
	 * array each give null.
	 */
	@Override
	public String informationForTransactionStatusDetailsCode(
			final TransactionStatusDetailsCodes transactionStatusDetailsCodes) {
		if (transactionStatusDetailsCodes == null) {
			return null;
		}
		
		LocalizationServer localizationServer = LocalizationServer.getInstance();
		String[] centeredLocalizationArray = localizationServer.getCenteredLocalizationArray(this.locale, LocalizationServer.DEFAULT_SYSTEM_DISPLAY_SIZE, transactionStatusDetailsCodes.name());
		if (centeredLocalizationArray != null && centeredLocalizationArray.length > 0) {
			return centeredLocalizationArray[0].trim();
		} else {
			return null;
		}
	}

	@Override
	public Locale getLocale() {
		return this.locale;
	}

	@Override
	public void setLocale(final Locale locale) {
		this.locale = locale;
	}

}
