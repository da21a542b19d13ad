/*
 * Pairs a Currency value with its metadata (exponent, ISO number, name, symbol) and formats
 * BigDecimal amounts for a locale. The metadata is read from a JSON asset into one static map
 * shared by all instances. Every constructor and currencyForIsoNumber calls init() first, so that
 * map is loaded on first use. All formatting variants go through formatAmount, which fixes the
 * number of fraction digits to the currency exponent.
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
    /**
     * Keyed by Currency and null until init() runs; after that, every lookup in this class reads
     * this one map.
     */
    private static Map<Currency, CurrencyData> AVAILABLE_CURRENCY_METADATA;

    private final Locale locale;
    private final Currency currency;
    private final CurrencyData currencyMetadata;

    public CurrencyWrapper(Currency currency) {
        this(currency, Locale.getDefault());
    }

    public CurrencyWrapper(Currency currency, Locale locale) {
        // Must come before the map lookup below, because the map is null until init() has loaded
        // the asset.
        init();

        if (currency == null) {
            throw new MposRuntimeException(new DefaultMposError(ErrorType.INTERNAL_INCONSISTENCY, "Trying to create currency metadata without valid reference"));
        }

        this.currency = currency;
        this.currencyMetadata = AVAILABLE_CURRENCY_METADATA.get(currency);

        this.locale = locale;

        // A currency that is missing from the asset fails here, so every instance that is built
        // has non-null metadata for the getters below.
        if (this.currencyMetadata == null) {
            throw new MposRuntimeException(new DefaultMposError(ErrorType.INTERNAL_INCONSISTENCY, "No currency information available for " + currency.name()));
        }
    }

    /**
     * Synchronized, and guarded by the null check, so concurrent first calls load the asset only
     * once; later calls return at once.
     */
    static synchronized void init() {
        if (AVAILABLE_CURRENCY_METADATA == null) {
            AVAILABLE_CURRENCY_METADATA = AssetsHandler.getInstance().mapJSONAssetGeneric(CURRENCY_ASSET_REFERENCE, Currency.class, CurrencyData.class);
        }
    }

    public Locale getLocale() {
        return locale;
    }

    public String getIsoCode() {
        return currency.name();
    }

    public String getSymbol() {
        return currencyMetadata.symbol;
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
     * Minimum and maximum fraction digits both equal the exponent, and grouping uses the locale's
     * symbols. For example, with exponent 2 and Locale.US, 1234.565 becomes "1,234.57", and with
     * exponent 0, 12.5 becomes "13".
     */
    public String formatAmount(BigDecimal amount) {

        int decimalPlaces = getExponent();

        DecimalFormat formatter = new DecimalFormat();
        formatter.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(locale));
        formatter.setMinimumFractionDigits(decimalPlaces);
        formatter.setMaximumFractionDigits(decimalPlaces);
        formatter.setRoundingMode(RoundingMode.HALF_UP);
        formatter.setGroupingUsed(true);

        return formatter.format(amount);
    }

    /**
     * Removes every character that is not a digit, including grouping and decimal separators and
     * any minus sign, so "1,234.57" becomes "123457".
     */
    public String formatAmountOnlyDigits(BigDecimal amount) {
        String formattedAmount = formatAmount(amount);
        return formattedAmount.replaceAll("[^0-9]", "");
    }

    public String formatAmountAndCurrency(BigDecimal amount) {

        String formattedAmount = formatAmount(amount);

        // Without a symbol, the ISO code follows the amount ("12.00 EUR"); with a symbol, the
        // symbol comes before the amount, separated by a space.
        if (getSymbol() == null) {
            return formattedAmount + " " + getIsoCode();
        }

        return getSymbol() + " " + formattedAmount;

    }

    /**
     * Scans the shared map linearly and returns the first entry with a matching ISO number, or
     * Currency.UNKNOWN when none matches.
     */
    public static Currency currencyForIsoNumber(int isoNumber) {
        init();

        for (Map.Entry<Currency, CurrencyData> entry : AVAILABLE_CURRENCY_METADATA.entrySet()) {
            if (entry.getValue().isoNumber == isoNumber) {
                return entry.getKey();
            }
        }
        return Currency.UNKNOWN;
    }

    /**
     * Its public fields are filled from the JSON asset by AssetsHandler's generic mapping.
     */
    public static class CurrencyData {
        public int exponent;
        public int isoNumber;
        public String name;
        public String symbol;
    }

}
