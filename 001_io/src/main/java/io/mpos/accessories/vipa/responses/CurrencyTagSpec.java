/*
 * Response spec that matches a single node carrying the HTML display result tag and does no
 * parsing of its own.
 */
package io.mpos.accessories.vipa.responses;

import io.mpos.accessories.vipa.tagtree.TagNode;
import io.mpos.accessories.vipa.tagtree.TagPath;
import io.mpos.accessories.vipa.tags.HtmlDisplayResult;

public final class CurrencyTagSpec implements TlvSpec {

    @Override
    public int getGroup() {
        return ConditionOp.RESPONSE;
    }

    @Override
    public TagPath getTagTree() {
        return new TagPath(
                new TagNode(HtmlDisplayResult.tagNumber)
        );
    }
}
