/*
 * Accepts the cardholder verification method of a chip or contactless transaction unless it is
 * missing, online PIN, unknown, or a value outside the listed accepted cases. Each rejection adds
 * exactly one coded error to the context and returns false.
 */
package io.mpos.refund.validation;

import io.mpos.refund.validation.codes.PaymentErrorCode;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.validator.ValidationError;
import io.mpos.shared.validator.Validator;
import io.mpos.shared.validator.ValidatorContext;

public final class CvmPresentValidator implements Validator {

    private final PaymentDetailsCustomerVerificationDetailed cvm;

    public CvmPresentValidator(PaymentDetailsCustomerVerificationDetailed cvm) {
        this.cvm = cvm;
    }

    @Override
    public final boolean validate(ValidatorContext context) {
        // A null method gets its own not-present code, separate from the invalid code used below.
        // Checking it first also keeps null away from the switch.
        if (cvm == null) {
            context.addError(ValidationError.create("CVM not present", PaymentErrorCode.CVM_NOT_PRESENT.getCode()));
            return false;
        }

        boolean cvmValid = false;

        switch (cvm) {
            // Online PIN is refused here, while every offline PIN variant, signature, customer
            // device and none pass.
            case PIN_ONLINE:
                context.addError(ValidationError.create("Cannot do ONLINE_PIN transactions for offline transactions",
                        PaymentErrorCode.CVM_INVALID.getCode()));
                break;
            case NONE:
            case SIGNATURE:
            case CUSTOMER_DEVICE:
            case PIN_OFFLINE_PLAINTEXT:
            case PIN_OFFLINE_PLAINTEXT_AND_SIGNATURE:
            case PIN_OFFLINE_ENCIPHERED:
            case PIN_OFFLINE_ENCIPHERED_AND_SIGNATURE:
                cvmValid = true;
                break;
            case UNKNOWN:
                context.addError(ValidationError.create("CVM cannot be unknown", PaymentErrorCode.CVM_INVALID.getCode()));
                break;
            // Catches any enum value not listed above, so a newly added method is rejected until
            // it is placed in one of the cases.
            default:
                context.addError(ValidationError.create("CVM invalid", PaymentErrorCode.CVM_INVALID.getCode()));
        }

        return cvmValid;
    }
}
