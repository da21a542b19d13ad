/*
 * Maps a constructed BER-TLV object with tag 6F onto a typed template whose children stay a list
 * of TlvObject. wrap first checks that the source carries TAG_BYTES, then passes its item list to
 * create, which rejects null before the private constructor assigns that list to the inherited
 * items field.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.bertlv.mapped.AbstractMappedConstructedTlv;
import io.mpos.specs.helper.ByteHelper;

import java.util.ArrayList;

/**
 * 6F
 *
 */
public class TagFileControlInformationTemplate extends AbstractMappedConstructedTlv {

    public static int TAG = 0x6F;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    public TagFileControlInformationTemplate() {
        super(TAG_BYTES);
    }

    private TagFileControlInformationTemplate(ArrayList<TlvObject> items) {
        super(TAG_BYTES);
        this.items = items;
    }

    @Override
    public String getDescription() {
        return "Identifies the FCI template according to ISO/IEC 7816-4";
    }

    public static TagFileControlInformationTemplate create(ArrayList<TlvObject> items) {
        if (items == null) {
            throw new IllegalArgumentException("'items' must not be null.");
        }

        return new TagFileControlInformationTemplate(items);
    }

    public static TagFileControlInformationTemplate wrap(ConstructedTlv tag) {
        // A tag mismatch throws here, before any items are read from the source.
        if (!tag.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }

        return create(tag.getItems());
    }

}
