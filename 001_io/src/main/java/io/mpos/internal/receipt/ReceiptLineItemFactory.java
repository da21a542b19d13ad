/*
 * Creates receipt line items that pair a key with its localized label and a value. Labels and
 * value translations come from a ReceiptLocalization, and amounts, dates and times are formatted
 * for a locale. Every creator ends in createLineItem, which looks the label up by the key's name.
 */
package io.mpos.internal.receipt;

import io.mpos.receipt.impl.ReceiptLineItemImpl;
import io.mpos.shared.receipt.ReceiptLocalization;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.transactions.Currency;
import io.mpos.transactions.receipts.ReceiptLineItem;
import io.mpos.transactions.receipts.ReceiptLineItemKey;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

public final class ReceiptLineItemFactory {

    private final ReceiptLocalization localization;
    private final Locale locale;

    public ReceiptLineItemFactory(final Locale locale, final ReceiptLocalization receiptLocalizations) {
        this.locale = locale;
        this.localization = receiptLocalizations;
    }

    public final ReceiptLineItem createLineItem(ReceiptLineItemKey key, String value) {
        // A key with no label in the localization gets a null label rather than an error.
        final String label = localization.getLabels().get(key.getName());
        return new ReceiptLineItemImpl(key, label, value);
    }

    public final ReceiptLineItem createAmountLineItem(final ReceiptLineItemKey key, final Currency currency, final BigDecimal amount) {
        CurrencyWrapper wrapper = new CurrencyWrapper(currency, locale);
        return createLineItem(key, wrapper.formatAmountAndCurrency(amount));
    }

    public final ReceiptLineItem createDateLineItem(final long timeStampMillis) {
        // The locale chooses only the Calendar. The format pattern comes from DateFormat's default
        // style in the JVM's default locale and time zone, and the same holds for the time item
        // below.
        final Calendar createTime = Calendar.getInstance(locale);
        createTime.setTimeInMillis(timeStampMillis);
        final DateFormat dateFormat = SimpleDateFormat.getDateInstance();
        String dateString = dateFormat.format(createTime.getTime());
        return createLineItem(ReceiptLineItemKey.DATE, dateString);
    }

    public final ReceiptLineItem createTimeLineItem(final long timeStampMillis) {
        Calendar createTime = Calendar.getInstance(locale);
        createTime.setTimeInMillis(timeStampMillis);
        final DateFormat timeFormat = SimpleDateFormat.getTimeInstance();
        String timeString = timeFormat.format(createTime.getTime());
        return createLineItem(ReceiptLineItemKey.TIME, timeString);
    }

    public final ReceiptLineItem createMappedLineItem(final ReceiptLineItemKey key, final String value) {
        Map<String, String> values = null;
        if (localization.getValues() != null) {
            values = localization.getValues().get(key.getName());
        }
        // Example: for RECEIPT_TYPE with value MERCHANT, a values table for that key that maps
        // MERCHANT to a translated word returns that word. With no values table, no table for the
        // key, or no entry for the value, the raw value is used.
        if (values != null && values.containsKey(value)) {
            return createLineItem(key, values.get(value));
        } else {
            return createLineItem(key, value);
        }
    }

}
