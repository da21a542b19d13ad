/*
 * Wraps one caller-supplied byte as the value of a binary message disposition code TLV. The
 * private constructor puts the byte in a one-element array, so the value is always exactly one
 * byte long.
 */
package io.mpos.accessories.vipa.tlv.transaction;

import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public final class MessageDispositionCodeTlv extends MappedBinaryTlv {
    private static int tagValue = 0x00DFED08;
    private static byte[] tag = ByteHelper.intToStrippedByteArray(tagValue);

    @Override
    public final String getDescription() { return "Code that defines the disposition of a message"; }

    private MessageDispositionCodeTlv(byte value) {
        super(tag, new byte[] {value});
    }

    public static MessageDispositionCodeTlv of(byte value) {
        return new MessageDispositionCodeTlv(value);
    }
}
