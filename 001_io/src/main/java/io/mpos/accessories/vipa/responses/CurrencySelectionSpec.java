/*
 * Describes the currency selection response, a lone 0xDFAA05 node, and decodes its value into a
 * CurrencySelection.
 */
package io.mpos.accessories.vipa.responses;

import io.mpos.accessories.vipa.VipaAccessoryHandlerChain;
import io.mpos.accessories.vipa.tagtree.TagNode;
import io.mpos.accessories.vipa.tagtree.TagPath;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.helper.ByteHelper;

import java.nio.ByteBuffer;

public final class CurrencySelectionSpec implements TlvSpec {

    private static byte[] tagBytes = ByteHelper.intToStrippedByteArray(0x00DFAA05);

    @Override
    public int getGroup() {
        return ConditionOp.RESPONSE;
    }

    @Override
    public TagPath getTagTree() {
        return new TagPath(
                new TagNode(0x00DFAA05)
        );
    }

    /**
     * Reads the first four value bytes as a big-endian int, which is ByteBuffer's default order.
     * For example, 00 00 00 02 yields 2, CONVERSION_SELECTED, and FF FF FF FF yields -1,
     * TIMEOUT_OCCURRED. Bytes past the fourth are ignored, and a value that is null or shorter
     * than four bytes throws IllegalArgumentException.
     */
    public static CurrencySelection parseSelection(TlvObject tlv) {
        PrimitiveTlv ptlv = VipaAccessoryHandlerChain.findPrimitiveTlv(tagBytes, tlv);
        byte[] value = ptlv.getValue();
        if (value != null && value.length >= 4) {
            ByteBuffer buffer = ByteBuffer.wrap(value);
            int code = buffer.getInt();
            return CurrencySelection.fromCode(code);
        }
        throw new IllegalArgumentException();
    }
}
