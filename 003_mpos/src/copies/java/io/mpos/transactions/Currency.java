/*
 * Enumerates the supported currencies. Each one carries a display pattern with one %s slot, a long
 * name, its ISO 4217 alphabetic and numeric codes, and a minor-unit exponent. formatAmount renders
 * a BigDecimal with the default locale's separators and grouping and exactly exponent fraction
 * digits, rounded half-up. formatAmountWithSymbol places that text into the pattern, so USD with
 * 1234.5 in a US locale gives "$1,234.50".
 */
package io.mpos.transactions;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public enum Currency {
    /**
     * UNKNOWN wraps the amount in question marks and uses the XXX/999 codes, and it is the only
     * constant for which isValidCurrency returns false.
     */
    UNKNOWN("?%s?", "UNKNOWN", "XXX", 999, 2),
    AED("AED %s", "United Arab Emirates Dirham", "AED", 784, 2),
    AUD("$%s", "Australian dollar", "AUD", 36, 2),
    BGN("%s lv", "Bulgarian Lev", "BGN", 975, 2),
    BRL("R$%s", "Brazilian Real ", "BRL", 986, 2),
    CHF("CHF %s", "Swiss Franc", "CHF", 756, 2),
    CZK("CZK %s", "Czech Koruna", "CZK", 203, 2),
    DKK("%s kr.", "Danish Krone", "DKK", 208, 2),
    EUR("%s\u20ac", "Euro", "EUR", 978, 2),
    GBP("\u00A3%s", "Pound sterling", "GBP", 826, 2),
    HKD("HK$%s", "Hong Kong Dollars", "HKD", 344, 2),
    HRK("%s kn", "Croatian Kuna", "HRK", 191, 2),
    HUF("%s Ft", "Hungarian Forint", "HUF", 348, 2),
    INR("Rs. %s", "Indian Rupee", "INR", 356, 2),
    LTL("%s Lt", "Lithuanian Litas", "LTL", 440, 2),
    LVL("%s Ls", "Latvian Lats", "LVL", 428, 2),
    NOK("kr %s", "Norwegian Krone", "NOK", 578, 2),
    PLN("PLN %s", "Polish Zloty", "PLN", 985, 2),
    RON("%s lei", "Romanian Leu", "RON", 946, 2),
    SEK("%s kr", "Swedish Krona", "SEK", 752, 2),
    SGD("S$%s", "Singapore Dollar", "SGD", 702, 2),
    USD("$%s", "United States dollar", "USD", 840, 2),
    ZAR("R %s", "South African Rand", "ZAR", 710, 2);

    private final String formatString;
    private final String longDescription;
    private final String isoCode;
    private final int currencyExponent;
    private final int isoNumber;

    @Deprecated
    Currency(String formatString, String longDescription, String isoCode, int isoNumber, int currencyExponent) {
        this.formatString = formatString;
        this.longDescription = longDescription;
        this.isoCode = isoCode;
        this.isoNumber = isoNumber;
        this.currencyExponent = currencyExponent;
    }

    @Deprecated
    public String formatAmount(BigDecimal amount) {
        DecimalFormat df = new DecimalFormat();
        // Separators follow the device locale, so the same amount 1234.5 formats as "1.234,50"
        // under a German default locale.
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.getDefault());
        df.setDecimalFormatSymbols(symbols);
        df.setMinimumFractionDigits(getCurrencyExponent());
        df.setMaximumFractionDigits(getCurrencyExponent());
        // With two fraction digits, HALF_UP turns 1234.565 into 1234.57.
        df.setRoundingMode(RoundingMode.HALF_UP);
        df.setGroupingUsed(true);
        return df.format(amount);
    }

    @Deprecated
    public String formatAmountWithSymbol(BigDecimal amount) {
        String formatAmount = formatAmount(amount);
        return String.format(getFormatString(), formatAmount);
    }

    @Deprecated
    public boolean isValidCurrency() {
        return this != UNKNOWN;
    }

    @Deprecated
    public String getFormatString() {
        return formatString;
    }

    @Deprecated
    public String getLongDescription() {
        return longDescription;
    }

    @Deprecated
    public String getIsoCode() {
        return isoCode;
    }

    @Deprecated
    public int getIsoNumber() {
        return isoNumber;
    }

    @Deprecated
    public int getCurrencyExponent() {
        return currencyExponent;
    }
}
