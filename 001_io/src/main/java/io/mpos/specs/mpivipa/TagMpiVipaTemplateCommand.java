/*
 * Builds a constructed TLV under tag TAG that holds child TLV objects. It can start empty or take
 * its children up front.
 */
package io.mpos.specs.mpivipa;

import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.bertlv.mapped.AbstractMappedConstructedTlv;
import io.mpos.specs.helper.ByteHelper;

public class TagMpiVipaTemplateCommand extends AbstractMappedConstructedTlv {

    public static final int TAG = 0xE0;
    public static final byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    public TagMpiVipaTemplateCommand() {
        super(TAG_BYTES);
    }

    /**
     * Children are added through addItem in the order they are passed; no arguments gives the same
     * result as the empty constructor.
     */
    public TagMpiVipaTemplateCommand(TlvObject... tlvObjects) {
        super(TAG_BYTES);

        for(TlvObject tlvObject : tlvObjects) {
            addItem(tlvObject);
        }
    }

    @Override
    public String getDescription() {
        return "MIURA Command TLV Template E0";
    }
}
