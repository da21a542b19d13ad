/*
 * Lists the numeric error codes used by payment and refund validation and pairs each with an
 * ErrorType and, for the payment checks, a TransactionStatusDetailsCodes value. Validators report
 * getCode() in their errors, and fromCode maps a reported number back to its constant. toMposError
 * turns a constant into an MposError built from its ErrorType and a message supplied by the
 * caller.
 */
package io.mpos.refund.validation.codes;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.transactions.TransactionStatusDetailsCodes;

import static io.mpos.transactions.TransactionStatusDetailsCodes.*;

public enum PaymentErrorCode {
    UNKNOWN(0, ErrorType.TRANSACTION_ERROR, ERROR_PROCESSOR_PAYMENT_DETAILS_EXTRACTION_FAILED),
    AMOUNT_MISMATCH(1000, ErrorType.TRANSACTION_DECLINED, DECLINED_PROCESSOR),
    AMOUNT_NOT_PRESENT(1001, ErrorType.TRANSACTION_ERROR, ERROR_PROCESSOR_INVALID_PAYMENT_DETAILS),
    CURRENCY_MISMATCH(1002, ErrorType.TRANSACTION_DECLINED, DECLINED_PROCESSOR),
    CURRENCY_NOT_PRESENT(1003, ErrorType.TRANSACTION_ERROR, ERROR_PROCESSOR_INVALID_PAYMENT_DETAILS),
    SCHEME_DEBIT_WITHOUT_OFFLINE_PIN(1004, ErrorType.TRANSACTION_DECLINED, DECLINED_INVALID_SCHEME),
    SCHEME_INVALID(1005, ErrorType.TRANSACTION_DECLINED, DECLINED_INVALID_SCHEME),
    SCHEME_NOT_PRESENT(1006, ErrorType.TRANSACTION_ERROR, ERROR_PROCESSOR_INVALID_PAYMENT_DETAILS),
    TVR_INVALID(1007, ErrorType.TRANSACTION_DECLINED, DECLINED_PROCESSOR),
    TVR_NOT_PRESENT(1008, ErrorType.TRANSACTION_ERROR, ERROR_PROCESSOR_INVALID_PAYMENT_DETAILS),
    CVM_INVALID(1009, ErrorType.TRANSACTION_DECLINED, DECLINED_PROCESSOR),
    CVM_NOT_PRESENT(1010, ErrorType.TRANSACTION_ERROR, ERROR_PROCESSOR_INVALID_PAYMENT_DETAILS),
    INFORMATION_SRED_DATA_NOT_PRESENT(1011, ErrorType.TRANSACTION_ERROR, ERROR_PROCESSOR_INVALID_PAYMENT_DETAILS),
    INFORMATION_TRACK2_DATA_NOT_PRESENT(1012, ErrorType.TRANSACTION_ERROR, ERROR_PROCESSOR_INVALID_PAYMENT_DETAILS),
    INFORMATION_NOT_PRESENT(1013, ErrorType.TRANSACTION_ERROR, ERROR_PROCESSOR_INVALID_PAYMENT_DETAILS),
    SOURCE_INDICATES_FALLBACK(1014, ErrorType.TRANSACTION_DECLINED, DECLINED_PROCESSOR),
    SOURCE_INVALID(1015, ErrorType.TRANSACTION_DECLINED, DECLINED_PROCESSOR),
    SOURCE_NOT_PRESENT(1016, ErrorType.TRANSACTION_ERROR, ERROR_PROCESSOR_INVALID_PAYMENT_DETAILS),
    SERVICE_CODE_INVALID(1017, ErrorType.TRANSACTION_DECLINED,DECLINED_PROCESSOR),
    SERVICE_CODE_NOT_PRESENT(1018, ErrorType.TRANSACTION_ERROR, ERROR_PROCESSOR_INVALID_PAYMENT_DETAILS),
    EXPIRY_INVALID(1019, ErrorType.TRANSACTION_DECLINED, DECLINED_CARD_EXPIRED),
    EXPIRY_NOT_PRESENT(1020, ErrorType.TRANSACTION_ERROR, ERROR_PROCESSOR_INVALID_PAYMENT_DETAILS),

    // Refund validation errors
    REFUND_PARAMETERS_INVALID(1021, ErrorType.PARAMETER_INVALID, null),
    REFUND_TRANSACTION_IDENTIFIER_NOT_FOUND(1022, ErrorType.TRANSACTION_REFERENCE_NOT_FOUND, null),
    REFUND_TRANSACTION_AMOUNT_CURRENCY_INVALID(1023, ErrorType.TRANSACTION_ERROR, null),
    REFUND_TRANSACTION_STATUS_INVALID(1024, ErrorType.TRANSACTION_ERROR, null),
    REFUND_TRANSACTION_NOT_REFUNDABLE(1025, ErrorType.TRANSACTION_ERROR, null);

    // Code reported with validation errors
    private int code;
    /**
     * Only toMposError reads this field, and neither the code nor the details codes are carried
     * into the MposError it builds.
     */
    private ErrorType errorType;
    /**
     * Null for the five refund entries, so getDetailsCodes returns null for them and callers
     * cannot assume a value.
     */
    private TransactionStatusDetailsCodes detailsCodes;

    PaymentErrorCode(final int code, final ErrorType errorType, final TransactionStatusDetailsCodes detailsCodes) {
        this.code = code;
        this.errorType = errorType;
        this.detailsCodes = detailsCodes;
    }

    public final int getCode() {
        return this.code;
    }

    public final TransactionStatusDetailsCodes getDetailsCodes() {
        return this.detailsCodes;
    }

    /**
     * Scans every constant in turn. The codes are all distinct, so the first match is the only
     * one. Any number not listed, such as 999 or 1026, falls back to UNKNOWN, and so does 0, which
     * is UNKNOWN's own code.
     */
    public static PaymentErrorCode fromCode(final int code) {
        for (PaymentErrorCode errorCode : values()) {
            if (errorCode.code == code) {
                return errorCode;
            }
        }

        return UNKNOWN;
    }

    /**
     * For example, REFUND_TRANSACTION_NOT_REFUNDABLE.toMposError(msg) gives a DefaultMposError of
     * type TRANSACTION_ERROR with msg. Several other constants share that type, so the constant
     * cannot be recovered from the result.
     */
    public final MposError toMposError(final String message) {
        return new DefaultMposError(this.errorType, message);
    }
}
