/*
 * Prepares ARQC TLV data with terminal-side values. Each input TLV is copied into a new array,
 * with two exceptions. The application version number is rebuilt from its first two value bytes,
 * and the interface device serial number is replaced by the last eight characters of the terminal
 * serial as ASCII. Transaction date and time, both taken from the construction date, are appended
 * only when missing.
 */
package io.mpos.accessories.vipa.flow.processing;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.emv.TagApplicationVersionNumber;
import io.mpos.specs.emv.TagInterfaceDeviceSerialNumber;
import io.mpos.specs.emv.TagTransactionDate;
import io.mpos.specs.emv.TagTransactionTime;
import io.mpos.specs.helper.EnDecodeHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public final class TlvEnricher {

    private String terminalSerial;
    /**
     * Fixed at construction, so every enrich call on one instance adds the same date and time.
     */
    private Date date;

    public TlvEnricher(String terminalSerial, Date date) {
        this.terminalSerial = terminalSerial;
        this.date = date;
    }

    public final TlvObject[] enrich(TlvObject[] tlvs) {
        List newTlvs = new ArrayList();
        for (TlvObject tlv : tlvs) {
            if(Arrays.equals(tlv.getTagBytes(), TagApplicationVersionNumber.TAG_BYTES)) {
                // The application version TLV must be primitive with at least two value bytes;
                // only the first two are kept.
                newTlvs.add((Object) TagApplicationVersionNumber.create(((PrimitiveTlv) tlv).getValue()[0], ((PrimitiveTlv) tlv).getValue()[1]));
            } else if(Arrays.equals(tlv.getTagBytes(), TagInterfaceDeviceSerialNumber.TAG_BYTES)) {
                // terminalSerial needs at least eight characters, or substring throws; a
                // ten-character serial keeps its third through tenth characters.
                newTlvs.add(TagInterfaceDeviceSerialNumber.create(EnDecodeHelper.toAscii(terminalSerial.substring(terminalSerial.length() - 8))));
            } else {
                newTlvs.add(tlv);
            }
        }

        // The search runs on the new list, so a date already in the input is kept and no second
        // one is added.
        if (TLVHelper.findFirstPrimitiveItemInArray(TagTransactionDate.TAG_BYTES, newTlvs) == null) {
            newTlvs.add(TagTransactionDate.create(this.date));
        }

        if (TLVHelper.findFirstPrimitiveItemInArray(TagTransactionTime.TAG_BYTES, newTlvs) == null) {
            newTlvs.add(TagTransactionTime.create(this.date));
        }

        // The output keeps the input order, with any added date and then time at the end.
        return (TlvObject[]) newTlvs.toArray(new TlvObject[newTlvs.size()]);
    }
}
