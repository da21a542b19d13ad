/*
 * Response spec that matches a 0xE0 node listing 0xDFED6C and 0xDFED03 as children, with no
 * parsing of its own.
 */
package io.mpos.accessories.vipa.responses;

import io.mpos.accessories.vipa.tagtree.TagNode;
import io.mpos.accessories.vipa.tagtree.TagPath;

public final class TagGroupSpec implements TlvSpec {

    @Override
    public int getGroup() {
        return ConditionOp.RESPONSE;
    }

    @Override
    public TagPath getTagTree() {
        return new TagPath(
                new TagNode(0xE0,
                    new TagNode(0x00DFED6C),
                    new TagNode(0x00DFED03)
                )
        );
    }
}
