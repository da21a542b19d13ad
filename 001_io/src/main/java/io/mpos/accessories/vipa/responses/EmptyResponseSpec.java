/*
 * Notification-group spec whose tag tree is TagPath.empty(), so it names no tags to match.
 */
package io.mpos.accessories.vipa.responses;

import io.mpos.accessories.vipa.tagtree.TagPath;

public final class EmptyResponseSpec implements TlvSpec {

    @Override
    public int getGroup() {
        return ConditionOp.NOTIFICATION;
    }

    @Override
    public TagPath getTagTree() {
        return TagPath.empty();
    }
}
