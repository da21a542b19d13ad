/*
 * Mutable holder for three issuer-data TLVs: one primitive and two constructed, named for script
 * and post-issuance data. Every field starts null and is set only through its setter, with no
 * checks on the value.
 */
package io.mpos.accessories.vipa.flow.processing;

import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.bertlv.PrimitiveTlv;

public final class IssuerDataTlvs {

    private PrimitiveTlv primaryTlv;
    private ConstructedTlv scriptTlv;
    private ConstructedTlv postIssuanceTlv;

    public final PrimitiveTlv getPrimaryTlv() {
        return this.primaryTlv;
    }

    public final void setPrimaryTlv(PrimitiveTlv primaryTlv) {
        this.primaryTlv = primaryTlv;
    }

    public final ConstructedTlv getScriptTlv() {
        return this.scriptTlv;
    }

    public final void setScriptTlv(ConstructedTlv scriptTlv) {
        this.scriptTlv = scriptTlv;
    }

    public final ConstructedTlv getPostIssuanceTlv() {
        return this.postIssuanceTlv;
    }

    public final void setPostIssuanceTlv(ConstructedTlv postIssuanceTlv) {
        this.postIssuanceTlv = postIssuanceTlv;
    }
}
