/*
 * Builds a binary TLV whose single value byte is always 0x00, which its description ties to
 * suppressing EMV transaction messages. of takes no arguments because the value never varies.
 */
package io.mpos.accessories.vipa.tlv.transaction;

import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public final class EmvMessageSuppressionTlv extends MappedBinaryTlv {
    private static int tagValue = 0x00DFA214;
    private static byte[] tag = ByteHelper.intToStrippedByteArray(tagValue);

    @Override
    public final String getDescription() { return "Suppresses EMV Transaction Messages (if set to 00)"; }

    private EmvMessageSuppressionTlv(byte[] value) {
        super(tag, value);
    }

    public static EmvMessageSuppressionTlv of() {
        byte[] value = new byte[] {0x00};
        return new EmvMessageSuppressionTlv(value);
    }
}
