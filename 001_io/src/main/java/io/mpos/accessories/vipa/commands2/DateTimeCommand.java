/*
 * Sends one moment as an EMV transaction date and an EMV transaction time, both taken from the
 * same Date and wrapped in a template, as the data of an APDU with class 0xDD and instruction
 * 0x10.
 */
package io.mpos.accessories.vipa.commands2;

import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.emv.TagTransactionDate;
import io.mpos.specs.emv.TagTransactionTime;
import io.mpos.specs.iso7816.ApduCommand;
import io.mpos.specs.mpivipa.TagMpiVipaTemplateCommand;

import java.util.Date;

public final class DateTimeCommand implements VipaCommand {

    public DateTimeCommand(Date instance) {
        this.date = instance;
    }

    @Override
    public final ApduCommand toApdu() {
        ConstructedTlv requestTlv = new TagMpiVipaTemplateCommand();
        // Date and time come from the one stored Date, so they always describe the same moment.
        // The Date is kept by reference, so mutating it before toApdu changes both values.
        TagTransactionDate dateTlv = TagTransactionDate.create(date);
        TagTransactionTime timeTlv = TagTransactionTime.create(date);
        requestTlv.addItem(dateTlv);
        requestTlv.addItem(timeTlv);
        return new ApduCommand(CLA, INS, P1, P2, requestTlv.serialize());
    }

    private static final byte CLA = (byte) 0xDD;
    private static final byte INS = (byte) 0x10;
    private static final byte P1 = (byte) 0x00;
    private static final byte P2 = (byte) 0x00;

    private Date date;

}
