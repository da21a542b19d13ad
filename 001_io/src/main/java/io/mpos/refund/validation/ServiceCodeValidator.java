/*
 * Checks a magnetic-stripe service code: a null code fails with the not-present error, and a code
 * whose flags break the rule stated below fails with the invalid error.
 */
package io.mpos.refund.validation;

import io.mpos.refund.validation.codes.PaymentErrorCode;
import io.mpos.shared.paymentdetails.MagstripeServiceCode;
import io.mpos.shared.validator.ValidationError;
import io.mpos.shared.validator.Validator;
import io.mpos.shared.validator.ValidatorContext;

public final class ServiceCodeValidator implements Validator {

    private final MagstripeServiceCode serviceCode;

    public ServiceCodeValidator(MagstripeServiceCode serviceCode) {
        this.serviceCode = serviceCode;
    }

    @Override
    public final boolean validate(ValidatorContext context) {
        // the service code must allow goods and services, without chip and without PIN requirement
        if (serviceCode == null) {
            context.addError(ValidationError.create("Service code not present", PaymentErrorCode.SERVICE_CODE_NOT_PRESENT.getCode()));
            return false;
        }
        // One condition covers all three flag tests, so any failure gives the same error. For
        // example, a code that allows goods and services and needs no PIN still fails if it
        // indicates a chip.
        if (!serviceCode.serviceCodeIndicatesGoodsAndServicesAllowed() || serviceCode.serviceCodeIndicatesChipPresent() || serviceCode.serviceCodeIndicatesPINRequired()) {
            context.addError(ValidationError.create("Service code invalid", PaymentErrorCode.SERVICE_CODE_INVALID.getCode()));
            return false;
        }

        return true;
    }
}
