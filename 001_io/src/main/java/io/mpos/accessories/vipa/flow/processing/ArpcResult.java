/*
 * Holds the authorisation response code TLV found by ArpcParser; it has no setter.
 */
package io.mpos.accessories.vipa.flow.processing;

import io.mpos.specs.bertlv.PrimitiveTlv;

public final class ArpcResult {

    private PrimitiveTlv responseCode;

    public ArpcResult(PrimitiveTlv responseCode) {

        this.responseCode = responseCode;
    }


    public final PrimitiveTlv getResponseCode() {
        return this.responseCode;
    }
}
