/*
 * Holds the root of a tag tree. A single node becomes the root itself, while zero or several nodes
 * are wrapped in a tagless root, as empty() does with none.
 */
package io.mpos.accessories.vipa.tagtree;

import java.util.Arrays;

public final class TagPath {
    private TagNode node;

    public static TagPath empty() {
        return new TagPath();
    }

    public TagPath(TagNode node) {
        this.node = node;
    }

    public TagPath(TagNode... nodes) {
        node = new TagNode(Arrays.asList(nodes));
    }

    public final TagNode getNode() {
        return node;
    }
}
