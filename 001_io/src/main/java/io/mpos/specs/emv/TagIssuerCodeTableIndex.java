/*
 * Wraps tag 0x9F11 as a mapped numeric TLV and has no create method. Instances come from wrap,
 * which checks the tag of a parsed primitive TLV and passes its value on without a length check,
 * or from subclasses through the protected constructor.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedNumericTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * Index of table used to decode a string into ISO-8859
 */
public class TagIssuerCodeTableIndex extends MappedNumericTlv {

    public static int TAG = 0x9F11;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);
    
    /**
     * A public String constant for callers; this class itself never reads it.
     */
    public static final String LATIN1_CODE_TABLE_INDEX = "1";

    protected TagIssuerCodeTableIndex(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagIssuerCodeTableIndex wrap(PrimitiveTlv tlv) {
        if (!tlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        return new TagIssuerCodeTableIndex(tlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Index of table used to decode a string into ISO-8859";
    }
}
