/*
 * Wraps a Currency value with its ISO number, minor-unit exponent and name, read once from a JSON
 * asset into a static map shared by all instances, and formats amounts to that exponent. The
 * constructors call init before anything else, so the map is loaded lazily under the class lock. A
 * null currency, or one absent from the asset, makes the constructor throw MposRuntimeException.
 * formatAmount does the number formatting, and the two other formatters build on its output by
 * stripping it to digits or adding the code.
 */
package io.mpos.shared.transactions;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.AssetsHandler;
import io.mpos.transactions.Currency;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Map;

public class CurrencyWrapper {
    private static final String CURRENCY_ASSET_REFERENCE = "generic/currencies.json";
    private static Map<Currency, CurrencyData> AVAILABLE_CURRENCY_METADATA = null;
    private Currency currency = null;
    private CurrencyData currencyMetadata;
    private Locale locale;

    public CurrencyWrapper(Currency currency) {
        // Without an explicit locale, the JVM default at construction time decides the decimal and
        // grouping symbols.
        this(currency, Locale.getDefault());
    }

    public CurrencyWrapper(Currency currency, Locale locale) {
        init();

        if (currency == null) throw new MposRuntimeException(new DefaultMposError(ErrorType.INTERNAL_INCONSISTENCY, "Trying to create currency metdata without valid reference"));
        this.currency = currency;
        currencyMetadata = AVAILABLE_CURRENCY_METADATA.get(currency);
        this.locale = locale;

        if (currencyMetadata == null) throw new MposRuntimeException(new DefaultMposError(ErrorType.INTERNAL_INCONSISTENCY, "No currency information available for " + currency.name()));
    }

    // loads the currency metadata from the assets only once
    static synchronized void init() {
        if (AVAILABLE_CURRENCY_METADATA == null) {
            AVAILABLE_CURRENCY_METADATA = AssetsHandler.getInstance().mapJSONAssetGeneric(CURRENCY_ASSET_REFERENCE, Currency.class, CurrencyData.class);
        }
    }

    public String getIsoCode() {
        return currency.name();
    }

    public int getIsoNumber() {
        return currencyMetadata.isoNumber;
    }

    public int getExponent() {
        return currencyMetadata.exponent;
    }

    public String getName() {
        return currencyMetadata.name;
    }

    /**
     * The exponent fixes the number of fraction digits, with half-up rounding and grouping on; for
     * example, with exponent 2 in an English locale 1234.565 becomes "1,234.57", and with exponent
     * 0, 2.5 becomes "3".
     */
    public String formatAmount(BigDecimal amount) {
        int decimals = getExponent();

        DecimalFormat r = new DecimalFormat();
        r.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(locale));
        r.setMinimumFractionDigits(decimals);
        r.setMaximumFractionDigits(decimals);
        r.setRoundingMode(RoundingMode.HALF_UP);
        r.setGroupingUsed(true);

        return r.format(amount);
    }

    public String formatAmountOnlyDigits(BigDecimal amount) {
        String amountFormatted = formatAmount(amount);
        // Drops every non-digit character, separators and any minus sign included, so "1,234.57"
        // becomes "123457"; a negative amount comes back without its sign.
        return amountFormatted.replaceAll("[^0-9]","");
    }

    public String formatAmountAndCurrency(BigDecimal amount) {
        // Appends a single space and the enum name, used as the ISO code, to the locale-formatted
        // amount.
        return formatAmount(amount) + " " + getIsoCode();
    }

    public static class CurrencyData {
        public int exponent;
        public int isoNumber;
        public String name;
    }
}
