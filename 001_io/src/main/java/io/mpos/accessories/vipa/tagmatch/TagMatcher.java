/*
 * Decides whether a device response fits a response spec in two stages: the response's unsolicited
 * flag is tested against the spec's condition group, then the spec's tag tree is walked against
 * the response's TLV. matches runs both stages, matchesNode recurses down the TagNode tree, and
 * matchesTag compares one node's tag with one TLV. The matcher keeps no state between calls.
 */
package io.mpos.accessories.vipa.tagmatch;

import io.mpos.accessories.vipa.responses.ConditionOp;
import io.mpos.accessories.vipa.responses.TlvSpec;
import io.mpos.accessories.vipa.responses.VipaResponse;
import io.mpos.accessories.vipa.tagtree.TagNode;
import io.mpos.accessories.vipa.tagtree.TagPath;
import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.bertlv.TlvObject;

import java.util.Arrays;
import java.util.List;

public final class TagMatcher {

    public TagMatcher() {
    }

    public final boolean matches(VipaResponse response, TlvSpec tlvSpec) {
        boolean expectUnsolicited;
        boolean matchesCondition = false;
        // get Unsolicited field as boolean
        expectUnsolicited = response.getUnsolicited();

        // check condition
        switch (tlvSpec.getGroup()) {
        case ConditionOp.NOT:
            matchesCondition = !(expectUnsolicited);
            break;
        case ConditionOp.SAME:
            matchesCondition = expectUnsolicited;
            break;
        case ConditionOp.ALWAYS:
            matchesCondition = true;
            break;
        }
        if (!matchesCondition) {
            return false;
        }

        // check the Tags
        TagPath path;
        // A spec without a tag tree matches only a response that carries no TLV.
        if ((path = tlvSpec.getTagTree()) == null) {
            if (response.getTlv() == null) {
                return true;
            }
            return false;
        }
        return matchesNode(path.getNode(), response.getTlv());
    }

    /**
     * A tagless node, such as the root TagPath builds from several nodes, skips the tag test. A
     * childless node succeeds whatever items the TLV holds. Children need a ConstructedTlv, so a
     * primitive or null TLV fails. Example: node A with child B against constructed A holding [C,
     * B] gives true; C is ignored, and child order does not matter.
     */
    private boolean matchesNode(TagNode node, TlvObject tlv) {
        if (node.hasTag() && !matchesTag(node.getTag(), tlv)) {
            return false;
        }
        if (node.getChildren().isEmpty()) {
            return true;
        }
        if (tlv instanceof ConstructedTlv) {
            List<TagNode> children = node.getChildren();
            List<TlvObject> items = ((ConstructedTlv)tlv).getItems();
            // every child node is matched against the items
            for (TagNode child: children) {
                // The first item whose tag equals the child's decides whether that child matches.
                // Later items with the same tag are never tried.
                TlvObject found = null;
                for (TlvObject item: items) {
                    if (matchesTag(child.getTag(), item)) {
                        found = item;
                        break;
                    }
                }
                if (found == null || !matchesNode(child, found)) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * A null TLV never matches; otherwise both tag arrays must have equal length and equal bytes.
     */
    private static boolean matchesTag(byte[] tag, TlvObject tlv) {
        if (tlv == null) {
            return false;
        }
        return Arrays.equals(tag, tlv.getTagBytes());
    }
}
