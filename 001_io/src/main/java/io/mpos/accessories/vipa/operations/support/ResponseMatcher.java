/*
 * Looks through a handler's initial message specs for the one that a response fits, deciding each
 * case with the TagMatcher it was given.
 */
package io.mpos.accessories.vipa.operations.support;

import io.mpos.accessories.vipa.commands.VipaHandler;
import io.mpos.accessories.vipa.responses.VipaResponse;
import io.mpos.accessories.vipa.responses.TlvSpec;
import io.mpos.accessories.vipa.tagmatch.TagMatcher;

import java.util.Collection;

public final class ResponseMatcher {

    private TagMatcher matcher;

    public ResponseMatcher(TagMatcher matcher) {
        this.matcher = matcher;
    }

    /**
     * Specs are tried in the handler's iteration order and the first match wins. Null is returned
     * when none matches, so callers must check for it.
     */
    public final TlvSpec findMatch(VipaHandler handler, VipaResponse response) {
        for (TlvSpec tlv : (Collection<TlvSpec>) handler.getInitialMessages()) {
            if (this.matcher.matches(response, tlv)) {
                return tlv;
            }
        }

        return null;
    }

}
