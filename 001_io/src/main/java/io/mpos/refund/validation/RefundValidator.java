/*
 * Compares the amount and currency given in refund parameters with those of the transaction being
 * refunded. The comparison runs only when the parameters supply both values; otherwise the check
 * passes without adding any error.
 */
package io.mpos.refund.validation;

import io.mpos.refund.validation.codes.PaymentErrorCode;
import io.mpos.shared.validator.ValidationError;
import io.mpos.shared.validator.Validator;
import io.mpos.shared.validator.ValidatorContext;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.parameters.TransactionParameters;

/**
 * Watch out this class is for checking refund parameters only.
 */
public final class RefundValidator implements Validator {

    private final Transaction transaction;
    private final TransactionParameters parameters;

    public RefundValidator(Transaction transaction, TransactionParameters parameters) {
        this.transaction = transaction;
        this.parameters = parameters;
    }

    @Override
    public final boolean validate(ValidatorContext context) {
        boolean amountCurrencyValid = true;

        if (areParameterValuesSet()) {
            // Both values must match. The amount uses compareTo, so 10.0 and 10.00 count as equal,
            // while the currency is compared with ==.
            amountCurrencyValid = ((parameters.getAmount().compareTo(transaction.getAmount()) == 0)
                    && parameters.getCurrency() == transaction.getCurrency());
            if (!amountCurrencyValid) {
                context.addError(
                        ValidationError.create("Invalid amount/currency", PaymentErrorCode.REFUND_TRANSACTION_AMOUNT_CURRENCY_INVALID.getCode())
                );
            }
        }

        return amountCurrencyValid;
    }

    /**
     * If the parameters give only an amount or only a currency, the whole comparison is skipped
     * rather than checked in part.
     */
    private boolean areParameterValuesSet() {
        return parameters.getAmount() != null && parameters.getCurrency() != null;
    }

}
