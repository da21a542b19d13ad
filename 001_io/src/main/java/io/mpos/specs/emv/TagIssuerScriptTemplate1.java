/*
 * Represents constructed tag 0x71 as a mapped template that keeps a list of child TLV objects in
 * the superclass's items field. Both constructors are private, so instances come only from create
 * or wrap. create rejects a null list and keeps the given reference. wrap checks the tag of a
 * parsed ConstructedTlv and passes its child list to create.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.bertlv.mapped.AbstractMappedConstructedTlv;
import io.mpos.specs.helper.ByteHelper;

import java.util.ArrayList;

/**
 * Contains proprietary issuer data for transmission to the ICC before the second GENERATE AC command
 * 
 */
public class TagIssuerScriptTemplate1 extends AbstractMappedConstructedTlv {
    
    public static int TAG = 0x71;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    /**
     * This private no-argument constructor is never called here, so an empty template has to be
     * built with create and an empty list.
     */
    private TagIssuerScriptTemplate1() {
        super(TAG_BYTES);
    }

    private TagIssuerScriptTemplate1(ArrayList<TlvObject> items) {
        super(TAG_BYTES);
        // The list is stored by reference, without copying.
        this.items = items;
    }

    public static TagIssuerScriptTemplate1 create(ArrayList<TlvObject> items) {
        if (items == null) {
            throw new IllegalArgumentException("'items' must not be null.");
        }

        return new TagIssuerScriptTemplate1(items);
    }
    
    public static TagIssuerScriptTemplate1 wrap(ConstructedTlv tlv) {
        if (!tlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of: " + ByteHelper.toHexString(TAG_BYTES));
        }
        return create(tlv.getItems());
    }

    @Override
    public String getDescription() {
        return "Contains proprietary issuer data for transmission to the ICC before the second GENERATE AC command";
    }
}
