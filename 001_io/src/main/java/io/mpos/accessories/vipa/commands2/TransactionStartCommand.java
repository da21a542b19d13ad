/*
 * Starts a CHARGE or REFUND card transaction. The constructor checks the type and maps it to a
 * two-character code. toApdu packs the amount, date, time, type code, currency code and exponent
 * into a template and sends it with class 0xC0, instruction 0xA0 and P1 0x01. P2 carries a timeout
 * that the split CAPK flag selects.
 */
package io.mpos.accessories.vipa.commands2;

import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.emv.TagAmountAuthorized;
import io.mpos.specs.emv.TagTransactionCurrencyCode;
import io.mpos.specs.emv.TagTransactionCurrencyExponent;
import io.mpos.specs.emv.TagTransactionDate;
import io.mpos.specs.emv.TagTransactionTime;
import io.mpos.specs.emv.TagTransactionType;
import io.mpos.specs.iso7816.ApduCommand;
import io.mpos.specs.mpivipa.TagMpiVipaTemplateCommand;
import io.mpos.transactions.TransactionType;

import java.math.BigDecimal;
import java.util.Date;

public final class TransactionStartCommand implements VipaCommand {
    public TransactionStartCommand(TransactionType type, BigDecimal amount, CurrencyWrapper currency, Date date, boolean enableSplitCapk) {
        this.amount = amount;
        this.currency = currency;
        this.date = date;
        // The timeout is 30 with split CAPK enabled and 120 otherwise; both fit in one byte, so
        // the cast in toApdu keeps the value.
        this.timeout = (enableSplitCapk) ? 30 : 120;

        // Any other type throws IllegalArgumentException at construction, so every built command
        // has a code. A null type throws NullPointerException from the switch.
        switch (type) {
            case CHARGE:
                code = "00";
                break;
            case REFUND:
                code = "20";
                break;
            default:
                throw new IllegalArgumentException("Invalid transaction type, only CHARGE and REFUND allowed");
        }
    }

    @Override
    public final ApduCommand toApdu() {
        // This amount text comes from formatAmountAndCurrency, not from formatAmount, which the
        // other amount commands use.
        String formattedAmount = currency.formatAmountAndCurrency(amount);
        // Code and exponent are decimal text with no padding, e.g. ISO number 978 with exponent 2
        // gives "978" and "2".
        String currencyCode = String.format("%d", this.currency.getIsoNumber());
        String exponent = String.format("%d", this.currency.getExponent());

        ConstructedTlv bodyTlv = new TagMpiVipaTemplateCommand();
        bodyTlv.addItem(TagAmountAuthorized.create(formattedAmount));
        bodyTlv.addItem(TagTransactionDate.create(this.date));
        bodyTlv.addItem(TagTransactionTime.create(this.date));

        TagTransactionType transactionTypeTlv = TagTransactionType.create(code);
        bodyTlv.addItem(transactionTypeTlv);

        TagTransactionCurrencyCode currencyCodeTlv = TagTransactionCurrencyCode.create(currencyCode);
        TagTransactionCurrencyExponent currencyExponentTlv = TagTransactionCurrencyExponent.create(exponent);
        bodyTlv.addItem(currencyCodeTlv);
        bodyTlv.addItem(currencyExponentTlv);

        // P2 is the timeout cast to a byte, e.g. 120 gives 0x78 and 30 gives 0x1E.
        return new ApduCommand(CLA, INS, P1, (byte) this.timeout, bodyTlv.serialize());
    }

    private static final byte CLA = (byte) 0xC0;
    private static final byte INS = (byte) 0xA0;
    private static final byte P1 = (byte) 0x01;

    private BigDecimal amount;
    private CurrencyWrapper currency;
    private Date date;
    private String code;
    private int timeout;
}
