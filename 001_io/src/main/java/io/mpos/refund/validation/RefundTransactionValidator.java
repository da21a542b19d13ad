/*
 * Decides whether an already loaded transaction may be refunded. validate runs three checks in
 * order: the transaction exists, its status is ACCEPTED, and its refund details status allows a
 * refund. It stops at the first failure, adds one error with that check's own PaymentErrorCode to
 * the context, and returns false.
 */
package io.mpos.refund.validation;

import io.mpos.refund.validation.codes.PaymentErrorCode;
import io.mpos.shared.validator.ValidationError;
import io.mpos.shared.validator.Validator;
import io.mpos.shared.validator.ValidatorContext;
import io.mpos.transactions.RefundDetailsStatus;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionStatus;

public final class RefundTransactionValidator implements Validator {

    private final Transaction transaction;

    public RefundTransactionValidator(final Transaction transaction) {
        this.transaction = transaction;
    }

    @Override
    public final boolean validate(final ValidatorContext context) {

        // A null transaction means the reference was not resolved. Its message text is the same as
        // the status check's, but it carries the identifier-not-found code, so callers must tell
        // the two apart by code.
        if (transaction == null) {
            context.addError(ValidationError.create("Cannot refund declined/failed transactions",
                    PaymentErrorCode.REFUND_TRANSACTION_IDENTIFIER_NOT_FOUND.getCode()));
            return false;
        }

        // Any status other than ACCEPTED fails here, before the refund details are read.
        if (transaction.getStatus() != TransactionStatus.ACCEPTED) {
            context.addError(ValidationError.create("Cannot refund declined/failed transactions",
                    PaymentErrorCode.REFUND_TRANSACTION_STATUS_INVALID.getCode()));
            return false;
        }

        // Only REFUNDABLE_PARTIAL_AND_FULL and REFUNDABLE_FULL_ONLY pass. Every other status, and
        // any status not listed in the switch, leaves refundable false.
        boolean refundable = false;
        RefundDetailsStatus refundableStatus = transaction.getRefundDetails().getStatus();
        switch (refundableStatus) {
            case UNKNOWN:
            case REFUNDED:
            case NON_REFUNDABLE:
                refundable = false;
                break;
            case REFUNDABLE_PARTIAL_AND_FULL:
            case REFUNDABLE_FULL_ONLY:
                refundable = true;
                break;
        }

        if (!refundable) {
            context.addError(ValidationError.create("Transaction not refundable/already refunded",
                    PaymentErrorCode.REFUND_TRANSACTION_NOT_REFUNDABLE.getCode()));
            return false;
        }

        return true;
    }
}
