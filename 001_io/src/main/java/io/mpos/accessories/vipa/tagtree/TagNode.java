/*
 * Node of a tag tree that describes expected TLV structure: each node holds tag bytes converted
 * from a number, plus its child nodes. The list-only constructor leaves the tag null, and hasTag
 * reports false for such a tagless grouping node.
 */
package io.mpos.accessories.vipa.tagtree;

import io.mpos.specs.helper.ByteHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class TagNode {
    private byte[] tag;
    private List children;

    public TagNode(int tagNumber) {
        children = Collections.emptyList();
        tag = ByteHelper.intToStrippedByteArray(tagNumber);
    }

    public TagNode(int tagNumber, TagNode... childNodes) {
        children = Collections.emptyList();
        tag = ByteHelper.intToStrippedByteArray(tagNumber);
        // Arrays.asList returns a fixed-size list backed by childNodes.
        children = Arrays.asList(childNodes);
    }

    public TagNode(List childList) {
        children = Collections.emptyList();
        // The list is stored as given, so a null list makes getChildren return null.
        children = childList;
    }

    public final boolean hasTag() {
        if (tag != null) {
            return true;
        }
        return false;
    }

    public final byte[] getTag() {
        return tag;
    }

    public final List getChildren() {
        return children;
    }
}
