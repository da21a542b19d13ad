/*
 * Checks that magnetic-stripe information exists and carries SRED data with its key serial number,
 * masked track 2 and a service code. The checks run in that order and return at the first gap, so
 * each call adds at most one error. The factory passes track 2 and the service code from this same
 * object to later validators in the chain.
 */
package io.mpos.refund.validation;

import io.mpos.refund.validation.codes.PaymentErrorCode;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.validator.ValidationError;
import io.mpos.shared.validator.Validator;
import io.mpos.shared.validator.ValidatorContext;

public final class MagstripeInformationValidator implements Validator {

    private final MagstripeInformation magstripeInformation;

    public MagstripeInformationValidator(MagstripeInformation magstripeInformation) {
        this.magstripeInformation = magstripeInformation;
    }

    @Override
    public final boolean validate(ValidatorContext context) {
        if (magstripeInformation == null) {
            context.addError(ValidationError.create("Magstripe information not present", PaymentErrorCode.INFORMATION_NOT_PRESENT.getCode()));
            return false;
        }

        if (magstripeInformation.getSredData() == null || magstripeInformation.getSredKSN() == null) {
            context.addError(ValidationError.create("SRED data not present", PaymentErrorCode.INFORMATION_SRED_DATA_NOT_PRESENT.getCode()));
            return false;
        }

        // Uses the same error code as the null-track check in the expiry validator.
        if (magstripeInformation.getMaskedTrack2() == null) {
            context.addError(ValidationError.create("Masked track2 not present", PaymentErrorCode.INFORMATION_TRACK2_DATA_NOT_PRESENT.getCode()));
            return false;
        }

        // Uses the same code as the null check in the service-code validator.
        if (magstripeInformation.getServiceCode() == null) {
            context.addError(ValidationError.create("Service code not present", PaymentErrorCode.SERVICE_CODE_NOT_PRESENT.getCode()));
            return false;
        }

        return true;
    }
}
