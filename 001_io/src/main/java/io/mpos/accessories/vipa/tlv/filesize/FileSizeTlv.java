/*
 * Builds the VIPA file-size TLV, a numeric TLV whose value is the file size converted to a 32-bit
 * array under a fixed tag. Instances come only from of.
 */
package io.mpos.accessories.vipa.tlv.filesize;

import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;

public final class FileSizeTlv extends MappedNumericTlv {
    private static byte[] tag = ByteHelper.intToStrippedByteArray(0x0080);
    @Override
    public final String getDescription() { return "VIPA File Size"; }

    private FileSizeTlv(byte[] value) { super(tag, value); }

    public static FileSizeTlv of(int fileSize) {
        byte[] value = ByteHelper.intTo32BitArray(fileSize);
        return new FileSizeTlv(value);
    }
}
