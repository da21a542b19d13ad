/*
 * A spec that can also pull a list of child items out of a given TLV.
 */
package io.mpos.accessories.vipa.responses;

import io.mpos.specs.bertlv.TlvObject;

import java.util.List;

public interface TlvListSpec extends TlvSpec {
    List parseItems(TlvObject tlv);
}
