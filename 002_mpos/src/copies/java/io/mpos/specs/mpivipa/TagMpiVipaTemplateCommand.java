/*
 * Builds a constructed TLV with tag E0 that groups command items. The varargs constructor adds
 * each given item via addItem in argument order; called with no items, it matches the no-argument
 * constructor.
 */
package io.mpos.specs.mpivipa;

import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.bertlv.mapped.AbstractMappedConstructedTlv;
import io.mpos.specs.helper.ByteHelper;

/**
 * E0
 *
 */
public class TagMpiVipaTemplateCommand extends AbstractMappedConstructedTlv {

    public final static int TAG = 0xE0;
    public final static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    public TagMpiVipaTemplateCommand() {
        super(TAG_BYTES);
    }

    public TagMpiVipaTemplateCommand(TlvObject... items) {
        super(TAG_BYTES);
        for (TlvObject item : items) {
            this.addItem(item);
        }
    }

    @Override
    public String getDescription() {
        return "MIURA Command TLV Template E0";
    }

}
