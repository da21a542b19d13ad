/*
 * Declares formatting of amounts, dates and status-detail codes into text, plus the locale that
 * formatting uses.
 */
package io.mpos.platform;

import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionStatusDetailsCodes;

import java.math.BigDecimal;
import java.util.Locale;

public interface LocalizationToolbox {
    String formatAmount(BigDecimal amount, Currency currency);
    String formatDate(long timestamp);
    String formatTimeAndDate(long timestamp);
    String informationForTransactionStatusDetailsCode(TransactionStatusDetailsCodes code);
    Locale getLocale();
}
