/*
 * Requires chip information to be present with both its SRED data and its SRED key serial number
 * set. The first missing item is reported with its code, and checking stops there, so a missing
 * information object yields a single error.
 */
package io.mpos.refund.validation;

import io.mpos.refund.validation.codes.PaymentErrorCode;
import io.mpos.shared.paymentdetails.IccInformation;
import io.mpos.shared.validator.ValidationError;
import io.mpos.shared.validator.Validator;
import io.mpos.shared.validator.ValidatorContext;

public final class IccInformationValidator implements Validator {

    private final IccInformation iccInformation;

    public IccInformationValidator(IccInformation iccInformation) {
        this.iccInformation = iccInformation;
    }

    @Override
    public final boolean validate(ValidatorContext context) {
        if (iccInformation == null) {
            context.addError(ValidationError.create("Icc information not present", PaymentErrorCode.INFORMATION_NOT_PRESENT.getCode()));
            return false;
        }
        // A null in either field gives the same message and code, so the error does not say which
        // of the two is missing.
        if (iccInformation.getSredData() == null || iccInformation.getSredKSN() == null) {
            context.addError(ValidationError.create("SRED data not present", PaymentErrorCode.INFORMATION_SRED_DATA_NOT_PRESENT.getCode()));
            return false;
        }

        return true;
    }
}
