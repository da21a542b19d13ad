/*
 * Packs an amount, its currency and an offline flag into a TLV template and sends it as the data
 * of an APDU with class 0xDE, instruction 0xD6 and P1 0x02. The template is rebuilt from the
 * stored fields on each toApdu call, so one command can be serialized more than once.
 */
package io.mpos.accessories.vipa.commands2;

import io.mpos.accessories.vipa.tlv.transaction.AuthorisedAmountTlv;
import io.mpos.accessories.vipa.tlv.transaction.CurrencyCodeTlv;
import io.mpos.accessories.vipa.tlv.transaction.CurrencyExponentTlv;
import io.mpos.accessories.vipa.tlv.transaction.MessageDispositionCodeTlv;
import io.mpos.accessories.vipa.tlv.transaction.MessageDispositionFlagTlv;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.iso7816.ApduCommand;
import io.mpos.specs.mpivipa.TagMpiVipaTemplateCommand;

import java.math.BigDecimal;

public final class AmountCommand implements VipaCommand {
    public AmountCommand(BigDecimal amount, CurrencyWrapper currency, boolean offlineTx) {
        this.amount = amount;
        this.currency = currency;
        this.offline = offlineTx;
    }

    @Override
    public final ApduCommand toApdu() {
        ConstructedTlv requestTlv = new TagMpiVipaTemplateCommand();

        // The wrapper formats the BigDecimal into the text the amount TLV takes; a null currency
        // throws NullPointerException here.
        String formattedAmount = this.currency.formatAmount(this.amount);
        // The ISO number is written as plain decimal text with no padding, e.g. 978 becomes "978"
        // and 36 becomes "36".
        String currencyCode = String.format("%d", this.currency.getIsoNumber());
        // The exponent is also decimal text, e.g. 2 becomes "2".
        String exponent = String.format("%d", this.currency.getExponent());

        AuthorisedAmountTlv amountTlv = AuthorisedAmountTlv.of(formattedAmount);
        CurrencyCodeTlv currencyCodeTlv = CurrencyCodeTlv.of(currencyCode);
        CurrencyExponentTlv exponentTlv = CurrencyExponentTlv.of(exponent);
        // The disposition code is always 1; only the disposition flag below varies, following the
        // offline argument.
        MessageDispositionCodeTlv messageDispositionCodeTlv = MessageDispositionCodeTlv.of((byte) 1);

        MessageDispositionFlagTlv messageDispositionFlagTlv = MessageDispositionFlagTlv.of(this.offline);

        requestTlv.addItem(amountTlv);
        requestTlv.addItem(currencyCodeTlv);
        requestTlv.addItem(exponentTlv);
        requestTlv.addItem(messageDispositionCodeTlv);
        requestTlv.addItem(messageDispositionFlagTlv);

        byte[] payload = requestTlv.serialize();

        return new ApduCommand(CLA, INS, P1, P2, payload);
    }

    private static final byte CLA = (byte) 0xDE;
    private static final byte INS = (byte) 0xD6;
    private static final byte P1 = (byte) 0x02;
    private static final byte P2 = (byte) 0x00;

    private CurrencyWrapper currency;
    private BigDecimal amount;
    private boolean offline;
}
