/*
 * Builds a binary message disposition flag TLV from a boolean, with a single-byte value under a
 * fixed tag. The private constructor leaves of as the only way to create one.
 */
package io.mpos.accessories.vipa.tlv.transaction;

import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public final class MessageDispositionFlagTlv extends MappedBinaryTlv {
    private static int tagValue = 0x00DFEC7D;
    private static byte[] tag = ByteHelper.intToStrippedByteArray(tagValue);

    @Override
    public final String getDescription() { return "Code that defines the disposition of a message"; }

    private MessageDispositionFlagTlv(byte value) {
        super(tag, new byte[] {value});
    }

    public static MessageDispositionFlagTlv of(boolean shouldReturn) {
        // true encodes as 0x01 and false as 0x00, so the value is always a single byte.
        byte value = 0x01;
        if (!shouldReturn) {
            value = 0x00;
        }
        return new MessageDispositionFlagTlv(value);
    }
}
