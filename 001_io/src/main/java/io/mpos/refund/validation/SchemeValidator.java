/*
 * Accepts any card scheme except null and UNKNOWN, and each of those two adds its own coded error
 * and returns false. In the magnetic-stripe chain this is the only scheme check; the scheme is not
 * tested against the verification method there.
 */
package io.mpos.refund.validation;

import io.mpos.refund.validation.codes.PaymentErrorCode;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.shared.validator.ValidationError;
import io.mpos.shared.validator.Validator;
import io.mpos.shared.validator.ValidatorContext;

public final class SchemeValidator implements Validator {

    private final PaymentDetailsScheme scheme;

    public SchemeValidator(PaymentDetailsScheme scheme) {
        this.scheme = scheme;
    }

    @Override
    public final boolean validate(ValidatorContext context) {
        if (scheme == null) {
            context.addError(ValidationError.create("Scheme not present", PaymentErrorCode.SCHEME_NOT_PRESENT.getCode()));
            return false;
        }

        if (scheme == PaymentDetailsScheme.UNKNOWN) {
            context.addError(ValidationError.create("Scheme cannot be unknown", PaymentErrorCode.SCHEME_INVALID.getCode()));
            return false;
        }

        return true;
    }
}
