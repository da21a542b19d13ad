/*
 * Decodes the terminal verification results of an EMV TLV and reports whether the condition for a
 * PIN that was required, with a PIN pad present, but not entered is set.
 */
package io.mpos.shared.util;

import io.mpos.refund.validation.codes.TerminalVerificationResult;
import io.mpos.shared.helper.Log;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.emv.TagTerminalVerificationResults;

import java.util.EnumSet;

public class TagUtils {

    private static final String TAG = "TagUtils";

    /**
     * Returns false, after logging a warning, when the TLV is null or its value cannot be decoded
     * into conditions. Otherwise the result depends only on that single condition.
     */
    public static boolean isPinBypassed(PrimitiveTlv emvTagPrimitive) {
        if(emvTagPrimitive == null) {
            Log.w(TAG, "PrimitiveTlv for ARQC cannot be null");
            return false;
        }

        // Wraps the given primitive as a terminal verification results tag, so that its raw value
        // bytes can be read for decoding.
        TagTerminalVerificationResults tvr = TagTerminalVerificationResults.wrap(emvTagPrimitive);

        EnumSet<TerminalVerificationResult> conditions = TerminalVerificationResult.fromBytes(tvr.getValue());
        if (conditions == null) {
            Log.w(TAG, "Cannot calculate terminal verification results for provided ARQC");
            return false;
        }

        return conditions.contains(TerminalVerificationResult.PIN_ENTRY_REQUIRED_PIN_PAD_PRESENT_BUT_PIN_NOT_ENTERED);
    }

}
