/*
 * Gives a constructed TLV with tag TAG its own template type. wrap checks the tag of an existing
 * constructed TLV, then moves that TLV's child items into a new instance.
 */
package io.mpos.specs.mpivipa;

import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.bertlv.mapped.AbstractMappedConstructedTlv;
import io.mpos.specs.helper.ByteHelper;

public class TagMpiVipaTemplateDecisionRequired extends AbstractMappedConstructedTlv {

    public static final int TAG = 0xE2;
    public static final byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    /**
     * Protected, so code outside the package and its subclasses obtains instances through wrap.
     */
    protected TagMpiVipaTemplateDecisionRequired() {
        super(TAG_BYTES);
    }

    public static TagMpiVipaTemplateDecisionRequired wrap(ConstructedTlv constructedTlv) {
        if(!constructedTlv.hasThisTag(TAG_BYTES))
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(TAG_BYTES));

        // Starts with an empty template under TAG_BYTES and adds whatever getItems returns, in
        // that order.
        TagMpiVipaTemplateDecisionRequired template = new TagMpiVipaTemplateDecisionRequired();
        template.addItems(constructedTlv.getItems());

        return template;
    }

    @Override
    public String getDescription() {
        return "MIURA Decision Required Template";
    }
}
