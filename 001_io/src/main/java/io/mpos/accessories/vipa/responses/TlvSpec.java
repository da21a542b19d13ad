/*
 * Contract for every spec: it supplies a group constant from ConditionOp and the tag tree to
 * match.
 */
package io.mpos.accessories.vipa.responses;

import io.mpos.accessories.vipa.tagtree.TagPath;

public interface TlvSpec {
    int getGroup();
    TagPath getTagTree();
}
