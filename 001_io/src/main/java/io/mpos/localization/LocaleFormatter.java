package io.mpos.localization;

import io.mpos.platform.LocalizationToolbox;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionStatusDetailsCodes;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats amounts, dates and status texts for one locale. Every call reads the current locale, so
 * setLocale affects all later calls.
 */
public class LocaleFormatter implements LocalizationToolbox {

    /**
     * Captured once when the formatter is built, so later changes to the JVM default are not
     * picked up.
     */
    private Locale locale = Locale.getDefault();

    /**
     * Sets the locale to be used for formatting currencies, dates, times and informational strings.
     *
     * @param locale
     *            the locale to use
     */
    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * Formats amount on the basis of the given locale, including the currency
     * code/symbol.
     *
     * @param amount
     *            the amount to be formatted.
     * @param currency
     *            the currency in which the amount is to be formatted.
     * @return A string representing the formatted amount.
     */
    @Override
    public String formatAmount(BigDecimal amount, Currency currency) {
        CurrencyWrapper currencyWrapper = new CurrencyWrapper(currency, locale);
        return currencyWrapper.formatAmountAndCurrency(amount);
    }

    /**
     * Format a date (contained in a long value), and returns a string representation
     * based on the given locale.
     *
     * @param date
     *            the Date represented as long value.
     * @return the formatted date.
     */
    @Override
    public String formatDate(long date) {
        Date dateFormated = new Date(date);
        // A new DateFormat is made on each call. DateFormat instances are not thread-safe, and the
        // locale may change between calls.
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG, locale);
        return dateFormat.format(dateFormated);
    }

    /**
     *  Format a time and date (contained in a long value), and returns a string representation
     *  based on the given locale.
     *
     * @param timeAndDate
     *            the time and date represented as long value.
     * @return the formatted time and date.
     */
    @Override
    public String formatTimeAndDate(long timeAndDate) {
        Date dateFormated = new Date(timeAndDate);
        // This uses the long date style with the short time style, which usually omits seconds.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, locale);
        return df.format(dateFormated);
    }

    /**
     * Returns an individual string for the given transaction status details code.
     *
     * @param codes the transaction status details code
     * @return the first line of the localized information, or null if none is available
     */
    @Override
    public String informationForTransactionStatusDetailsCode(TransactionStatusDetailsCodes codes) {
        // A null code yields null without touching LocalizationServer.
        if (codes == null) {
            return null;
        }

        // The lookup key is the enum constant's name, so renaming a constant changes the key.
        String[] array = LocalizationServer.getInstance().getCenteredLocalizationArray(locale, LocalizationServer.DEFAULT_SYSTEM_DISPLAY_SIZE, codes.name());
        // Only the first line is used. A null or empty result yields null, as for a null code.
        if (array != null && array.length > 0) {
            return array[0].trim();
        }
        return null;
    }

    @Override
    public Locale getLocale() {
        return locale;
    }
}
