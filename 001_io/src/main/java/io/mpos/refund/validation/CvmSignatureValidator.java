/*
 * Accepts only signature as the cardholder verification method for a magnetic-stripe transaction
 * and rejects every other value with a coded error. A null method gets the not-present code rather
 * than the invalid one.
 */
package io.mpos.refund.validation;

import io.mpos.refund.validation.codes.PaymentErrorCode;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.validator.ValidationError;
import io.mpos.shared.validator.Validator;
import io.mpos.shared.validator.ValidatorContext;

public final class CvmSignatureValidator implements Validator {

    private final PaymentDetailsCustomerVerificationDetailed cvm;

    public CvmSignatureValidator(PaymentDetailsCustomerVerificationDetailed cvm){
        this.cvm = cvm;
    }

    @Override
    public final boolean validate(ValidatorContext context) {
        if (cvm == null) {
            context.addError(ValidationError.create("CVM not present", PaymentErrorCode.CVM_NOT_PRESENT.getCode()));
            return false;
        }

        boolean cvmValid = false;

        switch (cvm) {
            case SIGNATURE:
                // signature is allowed
                cvmValid = true;
                break;
            // The combined offline PIN and signature variants fail too, because the match is on
            // SIGNATURE exactly, not on whether signature is part of the method.
            case NONE:
            case PIN_ONLINE:
            case CUSTOMER_DEVICE:
            case PIN_OFFLINE_PLAINTEXT:
            case PIN_OFFLINE_PLAINTEXT_AND_SIGNATURE:
            case PIN_OFFLINE_ENCIPHERED:
            case PIN_OFFLINE_ENCIPHERED_AND_SIGNATURE:
                context.addError(ValidationError.create("CVM invalid", PaymentErrorCode.CVM_INVALID.getCode()));
                break;
            // Unknown shares the invalid code with the other rejections and differs only in its
            // message text.
            case UNKNOWN:
                context.addError(ValidationError.create("CVM cannot be unknown", PaymentErrorCode.CVM_INVALID.getCode()));
                break;
            // Values not listed above fall here and fail as well.
            default:
                context.addError(ValidationError.create("CVM invalid", PaymentErrorCode.CVM_INVALID.getCode()));
        }

        return cvmValid;
    }
}
