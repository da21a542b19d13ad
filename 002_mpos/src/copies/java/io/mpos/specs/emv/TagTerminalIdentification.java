/*
 * Maps a primitive TLV with tag 9F1C onto an alphanumeric wrapper. create normalizes its input to
 * exactly eight ASCII characters before storing it. wrap only checks the tag and stores the
 * received bytes as they are, so wrapped values skip that normalization.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedAlphanumericTlv;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.EnDecodeHelper;

/**
 * 
 * 9f1c
 * alphanumeric 8 characters
 *
 *
 */
public class TagTerminalIdentification extends MappedAlphanumericTlv {


    public static int TAG = 0x9F1C;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);


    private TagTerminalIdentification(byte[] value) {
        super(TAG_BYTES, value);
    }

    @Override
    public String getDescription() {
        return "Designates the unique location of a terminal at a merchant";
    }

    public static TagTerminalIdentification create(String terminalIdentification) {

        byte[] value = null;

        if (terminalIdentification != null) {
            if (terminalIdentification.length() > 8) {
                // Longer input keeps its last eight characters, e.g. "ABCDEFGHIJ" becomes
                // "CDEFGHIJ".
                terminalIdentification = terminalIdentification.substring(terminalIdentification.length() - 8);
            } else if (terminalIdentification.length() < 8) {
                // substring(len) leaves 8 - len zeros, e.g. "123" gets five zeros in front and
                // becomes "00000123".
                String prefixedZeros = "00000000".substring((8 - (8 - terminalIdentification.length())));
                terminalIdentification = prefixedZeros + terminalIdentification;
            }
            value = EnDecodeHelper.toAscii(terminalIdentification);
        } else {
            // Null input yields eight zero characters.
            value = EnDecodeHelper.toAscii("00000000");
        }

        return new TagTerminalIdentification(value);
    }

    public static TagTerminalIdentification wrap(PrimitiveTlv primitiveTlv) {
        if (!primitiveTlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(TAG_BYTES));
        }

        return new TagTerminalIdentification(primitiveTlv.getValue());
    }

}
