/*
 * Describes the decline outcome, whose tag tree is a single 0xE5 node. parseItems returns the
 * children of the transaction-declined template found by the handler chain lookup, or null when
 * there is no such template.
 */
package io.mpos.accessories.vipa.responses;

import io.mpos.accessories.vipa.VipaAccessoryHandlerChain;
import io.mpos.accessories.vipa.tagtree.TagNode;
import io.mpos.accessories.vipa.tagtree.TagPath;
import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.mpivipa.TagMpiVipaTemplateTransactionDeclined;

import java.util.List;

public final class DeclinedSpec implements TlvListSpec {

    @Override
    public int getGroup() {
        return ConditionOp.OUTCOME;
    }

    @Override
    public TagPath getTagTree() {
        return new TagPath(
                new TagNode(0xE5)
        );
    }

    @Override
    public List parseItems(TlvObject tlv) {
        ConstructedTlv ct = VipaAccessoryHandlerChain.findConstructedTlv(TagMpiVipaTemplateTransactionDeclined.TAG_BYTES, tlv);
        if (ct != null) {
            return ct.getItems();
        }
        return null;
    }
}
