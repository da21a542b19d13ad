/*
 * Checks the card scheme and the cardholder verification method together for chip and contactless
 * transactions. Both must be present, the scheme must not be UNKNOWN, and a debit scheme must have
 * offline PIN as its method. Each failure returns at once with one coded error.
 */
package io.mpos.refund.validation;

import io.mpos.refund.validation.codes.PaymentErrorCode;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.validator.ValidationError;
import io.mpos.shared.validator.Validator;
import io.mpos.shared.validator.ValidatorContext;

public final class SchemeCvmValidator implements Validator {

    private final PaymentDetailsScheme scheme;
    private final PaymentDetailsCustomerVerificationDetailed cvm;

    public SchemeCvmValidator(PaymentDetailsScheme scheme, PaymentDetailsCustomerVerificationDetailed cvm) {
        this.scheme = scheme;
        this.cvm = cvm;
    }

    @Override
    public final boolean validate(ValidatorContext context) {
        // Either value being null reports the scheme-not-present code, even when only the method
        // is missing.
        if (scheme == null || cvm == null) {
            context.addError(ValidationError.create("Scheme/CVM not present", PaymentErrorCode.SCHEME_NOT_PRESENT.getCode()));
            return false;
        }

        if (scheme == PaymentDetailsScheme.UNKNOWN) {
            context.addError(ValidationError.create("Scheme/CVM invalid", PaymentErrorCode.SCHEME_INVALID.getCode()));
            return false;
        }

        // debit schemes require offline PIN
        if(scheme.isDebit() && !cvm.isOfflinePin()) {
            // The scheme's enum name goes into the message, so the error text names the scheme.
            context.addError(ValidationError.create(scheme.name() + " supports only OFFLINE_PIN",
                    PaymentErrorCode.SCHEME_DEBIT_WITHOUT_OFFLINE_PIN.getCode()));
            return false;
        }

        return true;
    }
}
