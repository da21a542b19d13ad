/*
 * Builds the APDU that starts a charge or refund on the terminal. The constructor fixes the
 * transaction type code. toApdu packs the amount, date, time, type, a message suppression item,
 * currency code and exponent into one command template, then wraps its serialized bytes with fixed
 * header bytes.
 */
package io.mpos.accessories.vipa.commands2;

import io.mpos.accessories.vipa.tlv.transaction.EmvMessageSuppressionTlv;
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

public final class TransactionCommand implements VipaCommand {

    private BigDecimal amount;

    private CurrencyWrapper currency;

    private Date date;

    private String transactionCode;

    public TransactionCommand(TransactionType type, BigDecimal amount, CurrencyWrapper currency, Date date) {
        this.amount = amount;
        this.currency = currency;
        this.date = date;

        // Only CHARGE (code "00") and REFUND (code "20") are accepted. Any other type fails here
        // in the constructor, before any APDU is built, and a null type makes the switch throw a
        // NullPointerException.
        switch (type) {
            case CHARGE:
                this.transactionCode = "00";
                break;
            case REFUND:
                this.transactionCode = "20";
                break;
            default:
                throw new IllegalArgumentException("Invalid transaction type, only CHARGE and REFUND allowed");
        }
    }

    @Override
    public ApduCommand toApdu() {
        String amountString = this.currency.formatAmountAndCurrency(this.amount);

        // The currency number and exponent become plain decimal strings with no padding, so an
        // exponent of 2 yields "2". The tag creators receive these strings as they stand.
        String iso4217Code = String.format("%d", this.currency.getIsoNumber());
        String e = String.format("%d", this.currency.getExponent());

        ConstructedTlv tlv = new TagMpiVipaTemplateCommand();
        tlv.addItem(TagAmountAuthorized.create(amountString));
        // The same Date feeds both the date item and the time item, so both describe one instant.
        tlv.addItem(TagTransactionDate.create(this.date));
        tlv.addItem(TagTransactionTime.create(this.date));
        tlv.addItem(TagTransactionType.create(this.transactionCode));
        tlv.addItem(EmvMessageSuppressionTlv.of());
        tlv.addItem(TagTransactionCurrencyCode.create(iso4217Code));
        tlv.addItem(TagTransactionCurrencyExponent.create(e));

        ApduCommand command = new ApduCommand(
                (byte) 0xDE,
                (byte) 0xD1,
                (byte) 0x00,
                (byte) 0x00,
                tlv.serialize()
        );
        return command;
    }
}
