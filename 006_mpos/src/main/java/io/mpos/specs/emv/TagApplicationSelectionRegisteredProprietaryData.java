/*
 * Holds application selection registered proprietary data under tag 0x9F0A as a binary TLV. Unlike
 * its sibling tags, it puts no rule on the value. create accepts any array, and wrap adds only the
 * tag check before delegating to create.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * Class representing an Application Selection Registered Proprietary Data tag.
 */
public class TagApplicationSelectionRegisteredProprietaryData extends MappedBinaryTlv {

    public static int TAG = 0x9f0a;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    private TagApplicationSelectionRegisteredProprietaryData(byte[] value) {
        super(TAG_BYTES, value);
    }

    @Override
    public String getDescription() {
        return "Application Selection Registered Proprietary Data, this data element is intended to be used during Application Selection to identify the card type";
    }

    /**
     * No length or content check is made, so an empty array or one of any size is wrapped as
     * given.
     */
    public static TagApplicationSelectionRegisteredProprietaryData create(byte[] value) {
        return new TagApplicationSelectionRegisteredProprietaryData(value);
    }

    /**
     * @param primitiveTagLengthValue the primitive Tag-Length-Value combination with the tag of {@value TagApplicationSelectionRegisteredProprietaryData#TAG_BYTES}
     * @return the TagApplicationSelectionRegisteredProprietaryData after doing some tests
     */
    public static TagApplicationSelectionRegisteredProprietaryData wrap(PrimitiveTlv primitiveTagLengthValue) {
        if (!primitiveTagLengthValue.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: "
                    + ByteHelper.toHexString(TAG_BYTES));
        }
        // The tag check above is the only validation on this path.
        return create(primitiveTagLengthValue.getValue());
    }

}
