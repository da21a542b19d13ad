/*
 * Describes an outcome response whose tag tree is a single 0xE7 node. parseItems returns the
 * children of the template found by the magstripe transaction template tag, or null when that
 * template is absent.
 */
package io.mpos.accessories.vipa.responses;

import io.mpos.accessories.vipa.VipaAccessoryHandlerChain;
import io.mpos.accessories.vipa.tagtree.TagNode;
import io.mpos.accessories.vipa.tagtree.TagPath;
import io.mpos.accessories.vipa.tags.VipaNfcMagstripeTransactionTemplate;
import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.bertlv.TlvObject;

import java.util.List;

public final class DisplayDataSpec implements TlvListSpec {

    @Override
    public int getGroup() {
        return ConditionOp.OUTCOME;
    }

    @Override
    public TagPath getTagTree() {
        return new TagPath(
                new TagNode(0xE7)
        );
    }

    @Override
    public List parseItems(TlvObject tlv) {
        ConstructedTlv ct = VipaAccessoryHandlerChain.findConstructedTlv(VipaNfcMagstripeTransactionTemplate.tag, tlv);
        if (ct != null) {
            return ct.getItems();
        }
        return null;
    }
}
