/*
 * Describes the key-press notification during PIN entry, a 0xE0 node holding the key-pressed tag.
 * It turns the first byte of that tag's value into a PinKey.
 */
package io.mpos.accessories.vipa.responses;

import io.mpos.accessories.vipa.VipaAccessoryHandlerChain;
import io.mpos.accessories.vipa.tagtree.TagNode;
import io.mpos.accessories.vipa.tagtree.TagPath;
import io.mpos.accessories.vipa.tags.VipaKeyPressed;
import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.bertlv.TlvObject;

public final class PinEntrySpec implements TlvSpec {

    @Override
    public int getGroup() {
        return ConditionOp.NOTIFICATION;
    }

    @Override
    public TagPath getTagTree() {
        return new TagPath(
                new TagNode(0xE0,
                        new TagNode(VipaKeyPressed.tagNumber)
                )
        );
    }

    /**
     * Finds the 0xE0 template first and searches for the key tag only inside it. Unknown key bytes
     * map to PinKey.UNKNOWN rather than failing.
     */
    public static PinKey parsePinKey(TlvObject tlv) {
        ConstructedTlv ct = VipaAccessoryHandlerChain.findConstructedTlvByTag(0xE0, tlv);
        VipaKeyPressed vkp = VipaKeyPressed.fromTlv(VipaAccessoryHandlerChain.findPrimitiveTlv(VipaKeyPressed.tag, ct));

        return PinKey.fromCode(vkp.getValue()[0]);
    }
}
