/*
 * Recognises the response in which the terminal asks for an application choice. Its tag tree is a
 * 0xE2 node holding an application identifier, and parseItems returns the children of the
 * decision-required template, or null if that template is absent. toAidLabelMap pairs identifiers
 * with labels to build a lookup from label to AID.
 */
package io.mpos.accessories.vipa.responses;

import io.mpos.accessories.vipa.VipaAccessoryHandlerChain;
import io.mpos.accessories.vipa.tagtree.TagNode;
import io.mpos.accessories.vipa.tagtree.TagPath;
import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.emv.TagApplicationIdentifier;
import io.mpos.specs.emv.TagApplicationLabel;
import io.mpos.specs.mpivipa.TagMpiVipaTemplateDecisionRequired;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ApplicationListSpec implements TlvListSpec {

    @Override
    public int getGroup() {
        return ConditionOp.RESPONSE;
    }

    @Override
    public TagPath getTagTree() {
        return new TagPath(
                new TagNode(0xE2,
                        new TagNode(TagApplicationIdentifier.TAG)
                )
        );
    }

    @Override
    public List parseItems(TlvObject tlv) {
        ConstructedTlv ct = VipaAccessoryHandlerChain.findConstructedTlv(TagMpiVipaTemplateDecisionRequired.TAG_BYTES, tlv);
        if (ct != null) {
            return ct.getItems();
        }
        return null;
    }

    /**
     * Pairs AIDs and labels by position, the i-th identifier with the i-th label, so the two lists
     * must have equal length or an IllegalArgumentException is thrown. Keys are label strings and
     * values are the raw AID bytes; two applications with the same label collide and the later one
     * wins, because HashMap.put overwrites.
     */
    public static Map toAidLabelMap(TlvObject tlv) {
        Map<String, byte[]> map = new HashMap<>();

        List<PrimitiveTlv> aidTlvList = VipaAccessoryHandlerChain.findAllPrimitiveTlvs(TagApplicationIdentifier.TAG_BYTES, tlv);
        List<PrimitiveTlv> labelTlvList = VipaAccessoryHandlerChain.findAllPrimitiveTlvs(TagApplicationLabel.TAG_BYTES, tlv);
        if (aidTlvList.size() != labelTlvList.size()) {
            throw new IllegalArgumentException("Number of AIDs ("+aidTlvList.size()+") does not match the number of labels ("+labelTlvList.size()+")");
        }

        for (int i = 0; i < aidTlvList.size(); i++) {
            TagApplicationIdentifier aid = TagApplicationIdentifier.wrap(aidTlvList.get(i));
            TagApplicationLabel appLabel = TagApplicationLabel.wrap(labelTlvList.get(i));
            map.put(appLabel.getValueAsString(), aid.getValue());
        }

        return map;
    }
}
