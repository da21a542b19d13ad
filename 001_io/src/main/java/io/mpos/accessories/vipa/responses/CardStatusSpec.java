/*
 * Describes the card status notification, a 0xE0 node holding 0x48, and decodes its status byte
 * into a CardStatus.
 */
package io.mpos.accessories.vipa.responses;

import io.mpos.accessories.vipa.VipaAccessoryHandlerChain;
import io.mpos.accessories.vipa.tagtree.TagNode;
import io.mpos.accessories.vipa.tagtree.TagPath;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.mpivipa.TagMpiVipaCardStatus;

public final class CardStatusSpec implements TlvSpec {

    @Override
    public int getGroup() {
        return ConditionOp.NOTIFICATION;
    }

    @Override
    public TagPath getTagTree() {
        return new TagPath(
                new TagNode(0xE0,
                        new TagNode(0x48)
                )
        );
    }

    /**
     * Only the first value byte counts: bit 0 sets present and bit 1 sets ready, so 0x03 gives
     * both true and 0x02 gives ready without present. The tag must be present with a non-empty
     * value, because nothing here checks for null or length.
     */
    public static CardStatus parseCardStatus(TlvObject tlv) {
        PrimitiveTlv statusPtlv = VipaAccessoryHandlerChain.findPrimitiveTlv(TagMpiVipaCardStatus.TAG_BYTES, tlv);
        TagMpiVipaCardStatus cardStatus = TagMpiVipaCardStatus.wrap(statusPtlv);
        byte status = cardStatus.getValue()[0];

        CardStatus ret = new CardStatus();
        ret.setPresent((status & 0b00000001) == 0b00000001);
        ret.setReady((status & 0b00000010) == 0b00000010);

        return ret;
    }
}
