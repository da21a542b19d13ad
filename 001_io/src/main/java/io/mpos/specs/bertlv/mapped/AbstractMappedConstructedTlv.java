/*
 * Builds a readable dump for constructed TLV subclasses: toString joins the subclass's
 * getDescription, the tag bytes and cached serialization in hex, and the toString of each child
 * item.
 */
package io.mpos.specs.bertlv.mapped;

import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.helper.ByteHelper;

public abstract class AbstractMappedConstructedTlv extends ConstructedTlv {

    public abstract String getDescription();

    public AbstractMappedConstructedTlv(byte[] data) {
        super(data);
    }

    public AbstractMappedConstructedTlv(byte classOfTag, int number) {
        super(classOfTag, number);
    }

    @Override
    public String toString() {
        String subItemsAsString = "none";
        // A null item list and an empty one both print as "none". Otherwise every child's text is
        // followed by a newline, including the last one, so the closing "]}" starts a new line.
        if (this.items != null && this.items.size() > 0) {
            StringBuilder mutableString = new StringBuilder();
            for (TlvObject o : this.items) {
                mutableString.append(o.toString());
                mutableString.append("\n");
            }
            subItemsAsString = mutableString.toString();
        }

        return "ConstructedTlv{" + getDescription() +
               ", tagBytes=" + ByteHelper.toHexString(getTagBytes())  +
               ", cacheSerialization=" + ByteHelper.toHexString(this.cacheSerialization) +
               ", items=[" + subItemsAsString +
               "]}";
    }
}
