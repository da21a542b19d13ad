/*
 * Response-group counterpart of EmptyResponseSpec: its tag tree is TagPath.empty() and names no
 * tags.
 */
package io.mpos.accessories.vipa.responses;

import io.mpos.accessories.vipa.tagtree.TagPath;

public final class EmptyTagSpec implements TlvSpec {

    @Override
    public int getGroup() {
        return ConditionOp.RESPONSE;
    }

    @Override public TagPath getTagTree() {
        return TagPath.empty();
    }
}
