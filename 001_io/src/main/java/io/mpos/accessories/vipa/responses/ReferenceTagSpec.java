/*
 * Notification spec whose tag tree is a single 0xDFDF30 node, with no parsing of its own.
 */
package io.mpos.accessories.vipa.responses;

import io.mpos.accessories.vipa.tagtree.TagNode;
import io.mpos.accessories.vipa.tagtree.TagPath;

public final class ReferenceTagSpec implements TlvSpec {

    @Override
    public int getGroup() {
        return ConditionOp.NOTIFICATION;
    }

    @Override
    public TagPath getTagTree() {
        return new TagPath(
                new TagNode(0x00DFDF30)
        );
    }
}
