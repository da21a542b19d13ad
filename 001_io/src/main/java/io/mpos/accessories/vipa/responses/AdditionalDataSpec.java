/*
 * Describes an outcome response whose tag tree is a single 0xE9 node. parseItems returns the
 * children of the constructed template found by the magstripe refund template tag, or null when
 * the lookup finds no such template, so callers must handle a null list.
 */
package io.mpos.accessories.vipa.responses;

import io.mpos.accessories.vipa.VipaAccessoryHandlerChain;
import io.mpos.accessories.vipa.tagtree.TagNode;
import io.mpos.accessories.vipa.tagtree.TagPath;
import io.mpos.accessories.vipa.tags.VipaNfcMagstripeRefundTransactionTemplate;
import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.bertlv.TlvObject;

import java.util.List;

public final class AdditionalDataSpec implements TlvListSpec {

    @Override
    public int getGroup() {
        return ConditionOp.OUTCOME;
    }

    @Override
    public TagPath getTagTree() {
        return new TagPath(
                new TagNode(0xE9)
        );
    }

    @Override
    public List parseItems(TlvObject tlv) {
        ConstructedTlv ct = VipaAccessoryHandlerChain.findConstructedTlv(VipaNfcMagstripeRefundTransactionTemplate.tag, tlv);
        if (ct != null) {
            return ct.getItems();
        }
        return null;
    }
}
