/*
 * Represents constructed tag 0x6F as a mapped template that keeps a list of child TLV objects in
 * the superclass's items field. Unlike the primitive tag types, it also offers a public
 * no-argument constructor that leaves items untouched. wrap checks the tag of a parsed
 * ConstructedTlv and hands its child list to create, which rejects null before the private
 * constructor assigns the list.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.bertlv.mapped.AbstractMappedConstructedTlv;
import io.mpos.specs.helper.ByteHelper;

import java.util.ArrayList;

/**
 * Identifies the FCI template according to ISO/IEC 7816-4
 */
public class TagFileControlInformationTemplate extends AbstractMappedConstructedTlv {

    public static int TAG = 0x6F;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    public TagFileControlInformationTemplate() {
        super(TAG_BYTES);
    }

    private TagFileControlInformationTemplate(ArrayList<TlvObject> items) {
        super(TAG_BYTES);
        // The given list reference is stored without copying, so later changes the caller makes to
        // that list show up in this template.
        this.items = items;
    }

    public static TagFileControlInformationTemplate create(ArrayList<TlvObject> items) {
        if (items == null) {
            throw new IllegalArgumentException("'items' must not be null.");
        }

        return new TagFileControlInformationTemplate(items);
    }

    public static TagFileControlInformationTemplate wrap(ConstructedTlv tlv) {
        if (!tlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        return create(tlv.getItems());
    }

    @Override
    public String getDescription() {
        return "Identifies the FCI template according to ISO/IEC 7816-4";
    }

}
