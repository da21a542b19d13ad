/*
 * Holds a compressed numeric TLV value under a fixed tag, and the base class decides how that
 * value is read. fromTlv rejects any PrimitiveTlv with another tag by throwing
 * IllegalArgumentException that shows the expected tag in hex.
 */
package io.mpos.accessories.vipa.tags;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedCompressedNumericTlv;
import io.mpos.specs.helper.ByteHelper;

public final class VipaMagstripeNfcTrack2 extends MappedCompressedNumericTlv {
    private static int tagNumber = 40811;
    /**
     * tagNumber is declared above, so it is set before this line computes the tag bytes.
     */
    public static byte[] tag = ByteHelper.intToStrippedByteArray(tagNumber);

    private VipaMagstripeNfcTrack2(byte[] value) {
        super(tag, value);
    }

    public static VipaMagstripeNfcTrack2 fromTlv(PrimitiveTlv tlv) {
        if (!tlv.hasThisTag(tag)) {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(tag));
        }
        return new VipaMagstripeNfcTrack2(tlv.getValue());
    }

    @Override
    public final String getDescription() {
        return "VIPA Magstripe NFC Track 2";
    }
}
