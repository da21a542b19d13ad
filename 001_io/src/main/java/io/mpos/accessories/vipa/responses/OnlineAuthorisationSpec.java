/*
 * Describes the outcome that asks for online authorisation, whose tag tree is a single 0xE4 node.
 * parseItems returns the children of the online-authorisation template found by the handler chain
 * lookup, or null when that template is absent.
 */
package io.mpos.accessories.vipa.responses;

import io.mpos.accessories.vipa.VipaAccessoryHandlerChain;
import io.mpos.accessories.vipa.tagtree.TagNode;
import io.mpos.accessories.vipa.tagtree.TagPath;
import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.mpivipa.TagMpiVipaTemplateOnlineAuthorisationRequired;

import java.util.List;

public final class OnlineAuthorisationSpec implements TlvListSpec {

    @Override
    public int getGroup() {
        return ConditionOp.OUTCOME;
    }

    @Override
    public TagPath getTagTree() {
        return new TagPath(
                new TagNode(0xE4)
        );
    }

    @Override
    public List parseItems(TlvObject tlv) {
        ConstructedTlv ct = VipaAccessoryHandlerChain.findConstructedTlv(TagMpiVipaTemplateOnlineAuthorisationRequired.TAG_BYTES, tlv);
        if (ct != null) {
            return ct.getItems();
        }
        return null;
    }
}
