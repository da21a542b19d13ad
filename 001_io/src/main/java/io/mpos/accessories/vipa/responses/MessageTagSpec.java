/*
 * Outcome spec that matches a 0x6F node containing a 0x80 node. It only describes the tree and
 * parses nothing.
 */
package io.mpos.accessories.vipa.responses;

import io.mpos.accessories.vipa.tagtree.TagNode;
import io.mpos.accessories.vipa.tagtree.TagPath;

public final class MessageTagSpec implements TlvSpec {

    @Override
    public int getGroup() {
        return ConditionOp.OUTCOME;
    }

    @Override
    public TagPath getTagTree() {
        return new TagPath(
                new TagNode(0x6F,
                        new TagNode(0x80)
                )
        );
    }
}
