/*
 * Builds tag 0x9F1C as a mapped alphanumeric TLV. create turns any input, null included, into the
 * ASCII bytes of exactly eight characters. wrap instead keeps the bytes of a parsed primitive TLV
 * after the tag check and applies no length rule, so wrapped values need not be eight bytes.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedAlphanumericTlv;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.EnDecodeHelper;

/**
 * Designates the unique location of a terminal at a merchant
 */
public class TagTerminalIdentification extends MappedAlphanumericTlv {

    public static int TAG = 0x9F1C;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);
    
    private TagTerminalIdentification(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagTerminalIdentification create(String terminalIdentification) {
        byte[] value;

        if (null != terminalIdentification) {
            // Longer input keeps only its last 8 characters, so "1234567890" becomes "34567890".
            if (terminalIdentification.length() > 8) {
                terminalIdentification = terminalIdentification.substring(
                        terminalIdentification.length() - 8);
            }
            else if (terminalIdentification.length() < 8) {
                // Shorter input is left-padded with zeros. For "123", needed is 5,
                // prefix.substring(3) gives "00000" and the result is "00000123"; an empty string
                // becomes "00000000".
                int needed = 8 - terminalIdentification.length();
                String prefix = "00000000";
                prefix = prefix.substring(8 - needed);
                terminalIdentification = prefix + terminalIdentification;
            }
            value = EnDecodeHelper.toAscii(terminalIdentification);
        }
        else {
            // Null input gives the same bytes as an eight-zero identifier.
            value = EnDecodeHelper.toAscii("00000000");
        }

        return new TagTerminalIdentification(value);
    }

    public static TagTerminalIdentification wrap(PrimitiveTlv tlv) {
        if (!tlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of="
                    + ByteHelper.toHexString(TAG_BYTES));
        }

        return new TagTerminalIdentification(tlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Designates the unique location of a terminal at a merchant";
    }
}
