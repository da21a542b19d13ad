/*
 * Reads the Terminal Verification Results from chip TLV data, turns the value into a set of flags,
 * and fails when any flag from a fixed set of nine is present. Outside live provider mode, the
 * offline-data-authentication-not-performed flag is removed before the check, so that flag alone
 * does not cause a failure there. A null array or a missing tag gives the not-present error.
 */
package io.mpos.refund.validation;

import io.mpos.refund.validation.codes.PaymentErrorCode;
import io.mpos.refund.validation.codes.TerminalVerificationResult;
import io.mpos.provider.ProviderMode;
import io.mpos.shared.validator.ValidationError;
import io.mpos.shared.validator.Validator;
import io.mpos.shared.validator.ValidatorContext;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.emv.TagTerminalVerificationResults;

import java.util.Collections;
import java.util.EnumSet;

public final class TvrValidator implements Validator {

    /**
     * Each of these flags alone makes the result invalid. A result passes only when it shares none
     * of them; flags outside this set are ignored.
     */
    private final static EnumSet<TerminalVerificationResult> invalidTvrFlags = EnumSet.of(
            TerminalVerificationResult.SDA_FAILED,
            TerminalVerificationResult.DDA_FAILED,
            TerminalVerificationResult.CDA_FAILED,
            TerminalVerificationResult.EXPIRED_APPLICATION,
            TerminalVerificationResult.CARDHOLDER_VERIFICATION_NOT_SUCCESSFUL,
            TerminalVerificationResult.PIN_TRY_LIMIT_EXCEEDED,
            TerminalVerificationResult.PIN_ENTRY_REQUIRED_BUT_PIN_PAD_NOT_PRESENT_OR_NOT_WORKING,
            TerminalVerificationResult.PIN_ENTRY_REQUIRED_PIN_PAD_PRESENT_BUT_PIN_NOT_ENTERED,
            TerminalVerificationResult.OFFLINE_DATA_AUTH_NOT_PERFORMED);
    private final TlvObject[] tlvData;
    private final ProviderMode providerMode;

    public TvrValidator(TlvObject[] tlvData, ProviderMode providerMode) {
        this.tlvData = tlvData;
        this.providerMode = providerMode;
    }

    @Override
    public final boolean validate(ValidatorContext context) {
        TagTerminalVerificationResults tvr;
        PrimitiveTlv tvrTlv;
        // A null array short-circuits before the lookup, leaving tvr null, so it is reported the
        // same way as a missing tag.
        if (tlvData != null && (tvrTlv = TLVHelper.findFirstPrimitiveItemInArray(TagTerminalVerificationResults.TAG_BYTES, tlvData)) != null) {
            tvr = TagTerminalVerificationResults.wrap(tvrTlv);
        } else {
            tvr = null;
        }

        if (tvr == null) {
            context.addError(ValidationError.create("TVR not present", PaymentErrorCode.TVR_NOT_PRESENT.getCode()));
            return false;
        }

        // The flag set is built from the raw TVR value, and the mode check below may remove an
        // entry from it before the comparison.
        EnumSet<TerminalVerificationResult> tvrFlags = TerminalVerificationResult.fromBytes(tvr.getValue());

        if (!providerMode.isLive()) {
            // outside live mode a missing offline data authentication is tolerated
            tvrFlags.remove(TerminalVerificationResult.OFFLINE_DATA_AUTH_NOT_PERFORMED);
        }

        boolean tvrValid;
        // disjoint is true when the two sets share no element. For example, a set holding
        // EXPIRED_APPLICATION fails in every mode, while a set holding only
        // OFFLINE_DATA_AUTH_NOT_PERFORMED passes outside live mode once the removal above has run.
        if (!(tvrValid = Collections.disjoint(tvrFlags, invalidTvrFlags))) {
            context.addError(ValidationError.create("TVR invalid", PaymentErrorCode.TVR_INVALID.getCode()));
        }

        return tvrValid;
    }
}
