/*
 * Finds the authorisation response code in a TLV array and wraps it in an ArpcResult.
 */
package io.mpos.accessories.vipa.flow.processing;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.emv.TagAuthorisationResponseCode;

import java.util.Arrays;

public final class ArpcParser {

    public static ArpcResult parseArpc(TlvObject[] arpc) {
        "arpc=".concat(Arrays.toString(arpc));
        "print: ".concat(TLVHelper.prettyPrint(arpc));

        // Only the first primitive item with the authorisation response code tag is taken.
        PrimitiveTlv responseCode = TLVHelper.findFirstPrimitiveItemInArray(TagAuthorisationResponseCode.TAG_BYTES, arpc);

        return new ArpcResult(responseCode);
    }
}
