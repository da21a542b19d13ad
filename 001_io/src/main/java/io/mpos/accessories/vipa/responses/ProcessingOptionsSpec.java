/*
 * Notification spec that matches a 0xE6 node containing a 0xC3 node. It defines the tree only and
 * parses nothing.
 */
package io.mpos.accessories.vipa.responses;

import io.mpos.accessories.vipa.tagtree.TagNode;
import io.mpos.accessories.vipa.tagtree.TagPath;

public final class ProcessingOptionsSpec implements TlvSpec {

    @Override
    public int getGroup() {
        return ConditionOp.NOTIFICATION;
    }

    @Override
    public TagPath getTagTree() {
        return new TagPath(
                new TagNode(0xE6,
                        new TagNode(0xC3)
                )
        );
    }
}
