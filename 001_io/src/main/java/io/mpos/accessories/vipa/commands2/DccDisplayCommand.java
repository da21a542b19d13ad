/*
 * Builds a dynamic currency conversion screen request. It names the dcc.html resource, then
 * appends key/value pairs for the title, both amounts formatted with their currencies, both ISO
 * codes, an optional message, a timeout and a cancel label. Each currency is wrapped with the
 * stored locale every time it is formatted. The result goes out as the data of an APDU with class
 * 0xD2, instruction 0xE0 and P2 0x01.
 */
package io.mpos.accessories.vipa.commands2;

import io.mpos.accessories.vipa.tags.VipaHtmlFieldKey;
import io.mpos.accessories.vipa.tags.VipaHtmlFieldValue;
import io.mpos.accessories.vipa.tags.VipaHtmlResourcePath;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.iso7816.ApduCommand;
import io.mpos.specs.mpivipa.TagMpiVipaTemplateCommand;
import io.mpos.transactions.Currency;

import java.math.BigDecimal;
import java.util.Locale;

public final class DccDisplayCommand implements VipaCommand {

    public DccDisplayCommand(String title, Currency originalCurrency, BigDecimal originalAmount, Currency convertedCurrency, BigDecimal convertedAmount, int timeout, String message, Locale locale) {
        this.title = title;
        this.originalCurrency = originalCurrency;
        this.originalAmount = originalAmount;
        this.convertedCurrency = convertedCurrency;
        this.convertedAmount = convertedAmount;
        // the passed timeout is ignored; the screen is always sent without a timeout
        this.timeout = -1;
        this.message = message;
        this.locale = locale;
    }

    @Override
    public final ApduCommand toApdu() {
        ConstructedTlv dataTlv = new TagMpiVipaTemplateCommand();
        // The resource path is added first, ahead of every key/value pair.
        dataTlv.addItem(VipaHtmlResourcePath.fromString("dcc.html"));
        // Each field becomes a key TLV followed directly by its value TLV, so each pair stays
        // adjacent in the template.
        addTextItem(dataTlv, "title", title);
        addTextItem(dataTlv, "orig_am_cu", formatAmountOf(originalAmount, originalCurrency));
        addTextItem(dataTlv, "orig_cu", isoCodeOf(originalCurrency));
        addTextItem(dataTlv, "conv_am_cu", formatAmountOf(convertedAmount, convertedCurrency));
        addTextItem(dataTlv, "conv_cu", isoCodeOf(convertedCurrency));
        // A null message leaves the msg pair out entirely, while an empty string is still sent as
        // a pair.
        if (message != null) {
            addTextItem(dataTlv, "msg", message);
        }
        // The constructor always sets timeout to -1, so this value is always the text "-1".
        addTextItem(dataTlv, "timeout", Integer.toString(timeout));
        // The cancel label is fixed text and does not depend on the locale.
        addTextItem(dataTlv, "cancel_lbl", "Cancel");

        return new ApduCommand(CLA, INS, P1, P2, dataTlv.serialize());
    }

    /**
     * Equality ignores every field: any two instances are equal and share one hash code.
     */
    @Override
    public boolean equals(Object obj) {
        return (obj instanceof DccDisplayCommand);
    }

    @Override
    public int hashCode() {
        return DccDisplayCommand.class.hashCode();
    }

    private static void addTextItem(ConstructedTlv dataTlv, String label, String value) {
        VipaHtmlFieldKey key = VipaHtmlFieldKey.fromString(label);
        VipaHtmlFieldValue valueTlv = VipaHtmlFieldValue.fromString(value);
        dataTlv.addItem(key);
        dataTlv.addItem(valueTlv);
    }

    /**
     * Both helpers build a new CurrencyWrapper on each call, using the stored locale.
     */
    private String isoCodeOf(Currency currency) {
        CurrencyWrapper wrapper = new CurrencyWrapper(currency, this.locale);
        return wrapper.getIsoCode();
    }

    private String formatAmountOf(BigDecimal amount, Currency currency) {
        CurrencyWrapper wrapper = new CurrencyWrapper(currency, this.locale);
        return wrapper.formatAmountAndCurrency(amount);
    }

    private static final byte CLA = (byte) 0xD2;
    private static final byte INS = (byte) 0xE0;
    private static final byte P1 = (byte) 0x00;
    private static final byte P2 = (byte) 0x01;

    private final String title;
    private final Currency originalCurrency;
    private final BigDecimal originalAmount;
    private final Currency convertedCurrency;
    private final BigDecimal convertedAmount;
    private final int timeout;
    private String message;
    private Locale locale;

}
