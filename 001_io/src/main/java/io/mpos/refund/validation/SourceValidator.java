/*
 * Accepts only a plain magnetic-stripe source. Chip, contactless and manual entry are rejected as
 * invalid, and magnetic-stripe fallback is rejected with its own fallback code. The factory builds
 * this check for both magnetic-stripe sources, so in that chain it is the step that turns fallback
 * away.
 */
package io.mpos.refund.validation;

import io.mpos.refund.validation.codes.PaymentErrorCode;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.validator.ValidationError;
import io.mpos.shared.validator.Validator;
import io.mpos.shared.validator.ValidatorContext;

public final class SourceValidator implements Validator {

    private PaymentDetailsSource source;

    public SourceValidator(PaymentDetailsSource source) {
        this.source = source;
    }

    @Override
    public final boolean validate(ValidatorContext context) {
        if (source == null) {
            context.addError(ValidationError.create("Source not present", PaymentErrorCode.SOURCE_NOT_PRESENT.getCode()));
            return false;
        }

        boolean sourceValid = false;

        switch (source) {
            case MANUAL:
            case NFC_ICC:
            case NFC_MAGSTRIPE:
            case ICC:
                context.addError(ValidationError.create("Source invalid", PaymentErrorCode.SOURCE_INVALID.getCode()));
                break;
            case MAGNETIC_STRIPE_FALLBACK:
                context.addError(ValidationError.create("Magstripe fallback not allowed", PaymentErrorCode.SOURCE_INDICATES_FALLBACK.getCode()));
                break;
            case MAGNETIC_STRIPE:
                sourceValid = true;
                break;
            // UNKNOWN and any value not listed above share the generic invalid-source error.
            case UNKNOWN:
            default:
                context.addError(ValidationError.create("Source invalid", PaymentErrorCode.SOURCE_INVALID.getCode()));
        }

        return sourceValid;
    }
}
