/*
 * Checks that a refund's parameters are complete before the refund runs. On failure validate adds
 * one error with the REFUND_PARAMETERS_INVALID code to the context and returns false; otherwise it
 * returns true and leaves the context untouched.
 */
package io.mpos.refund.validation;

import io.mpos.refund.validation.codes.PaymentErrorCode;
import io.mpos.shared.validator.ValidationError;
import io.mpos.shared.validator.Validator;
import io.mpos.shared.validator.ValidatorContext;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.parameters.TransactionParameters;

public final class RefundParametersValidator implements Validator {

    private final TransactionParameters parameters;

    public RefundParametersValidator(final TransactionParameters parameters) {
        this.parameters = parameters;
    }

    @Override
    public final boolean validate(final ValidatorContext context) {

        // Amount and currency must come as a pair. Both null passes, but an amount with no
        // currency, or a currency with no amount, fails just as a wrong type or a missing
        // referenced identifier does.
        if (parameters.getType() != TransactionType.REFUND || parameters.getReferencedTransactionIdentifier() == null ||
                (parameters.getAmount() != null && parameters.getCurrency() == null) ||
                (parameters.getCurrency() != null && parameters.getAmount() == null)) {
            context.addError(ValidationError.create("Invalid transaction parameters",
                    PaymentErrorCode.REFUND_PARAMETERS_INVALID.getCode()));
            return false;
        }

        return true;
    }
}
