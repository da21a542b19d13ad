package io.mpos.transactions;

/**
 * Transaction status details codes provide additional low level information about the <b>Transactions</b> statuses.
 *
 */
public enum TransactionStatusDetailsCodes {

    /**
     * No status details code available.
     */
    NONE,

    // pending states
    /**
     * Initial state directly after Transaction creation. The transaction has not been submitted yet to the Payment Processor.
     */
    INITIALIZED_AT_SERVER,

    /**
     * Initial. The transaction has been submitted to Payment Processor, but response remains pending.
     */
    INITIALIZED_AT_PROCESSOR,

    /**
     * The transaction status is INITIALIZED, but there is a replacement transaction.
     */
    INITIALIZED_WITH_REPLACEMENT,

    /**
     * The transaction was submitted to the Payment Processor. Execution is about to be started, but not yet in progress.
     */
    PENDING_WAITING_FOR_EXECUTION,

    /**
     * Submission to the Payment Processor has been pending for a critical amount of time.
     */
    PENDING_WAITING_FOR_PROCESSOR,

    /**
     * The customer has approved the transaction. Waiting for reception and submission of the signed receipt.
     */
    PENDING_AWAITING_FINALIZATION,

    /**
     * The transaction is waiting because an unexpected condition arose which requires manual intervention. E.g. transaction decline due to PARES check failed.
     */
    PENDING_MANUAL_REVIEW_REQUIRED,

    /**
     * The transaction is waiting due to a potentially temporary error during processing an SoftPOS transaction which can be retried. This depends on the found reference, and does not apply to MOTO, E-Commerce and OS/PS payments.
     */
    PENDING_RETRYING_DUE_TO_PROCESSING_ERROR,

    /**
     * The transaction is waiting due to an SoftPOS transaction decline which can be potentially retried. This depends on the found reference and requires retry.
     */
    PENDING_RETRYING_DUE_TO_DECLINE,

    /**
     * Final state. Card reader approval received.
     */
    APPROVED,

    /**
     * Final state. Card reader approval received with partial approval.
     */
    APPROVED_PARTIALLY,

    /**
     * Final state. Card reader approval received, ready for processing.
     */
    ACCEPTED_WAITING_FOR_SUBMISSION,

    // decline states
    /**
     * Final state. Card reader did decline or user canceled operation and optionally there is additional information about the decline.
     */
    DECLINED_CARD_OR_TERMINAL_DECLINED,

    /**
     * Final state. Internal Processor error.
     */
    DECLINED_PROCESSOR,


    /**
     * Final state. Invalid terminal (unknown to the server, except in transient error cases).
     */
    DECLINED_INVALID_TERMINAL_SOFTWARE,

    /**
     * Final state. Invalid terminal configuration (invalid terminal configuration parsed from additional terminal data).
     */
    DECLINED_INVALID_TERMINAL_CONFIGURATION,

    /**
     * General terminal declined.
     */
    DECLINED_INVALID_TERMINAL,

    /**
     * Final state. Invalid session (expired session) in given Payment Processor.
     */
    DECLINED_INVALID_SESSION_EXPIRED,

    /**
     * Final state. Processing path temporarily disabled by the processor for the current request.
     */
    DECLINED_INACTIVE_PROCESSING_PATH,

    /**
     * Final state. Partial approval required by Payment Processor, or approval requires verbal authorization from four-eye partner.
     */
    DECLINED_PARTIAL_APPROVAL_OR_VERBAL_AUTHORIZATION_REQUIRED,

    /**
     * Final state. Wrong PIN entered.
     */
    DECLINED_PIN_WRONG,

    /**
     * Final state. Wrong PIN entered too often. Card is blocked or suspended.
     */
    DECLINED_PIN_WRONG_TOO_OFTEN,

    /**
     * Final state. Card reported expired.
     */
    DECLINED_CARD_EXPIRED,

    /**
     * Final state. Card uses a scheme which is not supported by the acquirer.
     */
    DECLINED_CARD_INVALID_SCHEME,

    /**
     * Final state. Card reported invalid by Payment Processor (non-existent).
     */
    DECLINED_CARD_INVALID_PAN,

    /**
     * Final state. Card marked as stolen.
     */
    DECLINED_CARD_STOLEN,

    /**
     * Final state. Try using original card.
     */
    DECLINED_CARD_USE_ORIGINAL,

    /**
     * Final state. Withdrawal exceeded for the specific card.
     */
    DECLINED_PROCESSOR_EXCEEDS_WITHDRAWAL_COUNT_LIMIT,

    /**
     * Final state. Payment Processor found inconsistent state in regard to the card.
     */
    DECLINED_PROCESSOR_INCONSISTENT_STATE,

    /**
     * Final state. Processor does not support charges which are not captured.
     */
    DECLINED_PROCESSOR_UNCAPTURED_CHARGES_NOT_SUPPORTED,

    /**
     * Final state. Payment Processor received a malformed request.
     */
    DECLINED_MALFORMED_REQUEST,

    /**
     * Final state. The transaction was possibly manipulated, or the customer signature could not be validated correctly.
     */
    DECLINED_MANIPULATION_SUSPECTED,

    /**
     * Final state. Card marked as blocked.
     */
    DECLINED_CARD_BLOCKED,

    /**
     * Final state. The transaction cannot be completed due to insufficient funds on the shopper's card.
     */
    DECLINED_INSUFFICIENT_FUNDS,

    /**
     * Final state. Card tries to exceed allowed daily amount or transaction count.
     */
    DECLINED_TRANSACTION_FREQUENCY_EXCEEDED,

    /**
     * Final state. Card reported as lost by cardholder.
     */
    DECLINED_CARD_LOST,


    /**
     * Final state. Payment Processor does not know what to do with the transaction's payment scheme.
     */
    DECLINED_INVALID_SCHEME,

    /**
     * Final state. Card reported invalid amounts for this transaction.
     */
    DECLINED_INVALID_AMOUNT,

    /**
     * Final state. Payment Processor does not know what to do with the transaction's currency.
     */
    DECLINED_INVALID_CURRENCY,

    /**
     * Final state. Card reported invalid during configuration stage.
     */
    DECLINED_INVALID_CONFIGURATION,

    /**
     * Final state. Payment Processor returned status has already been processed at its end, no further processing needed.
     */
    DECLINED_DUPLICATE_TRANSACTION,

    /**
     * Final state. Payment code invalid / invalid payment
     */
    DECLINED_INVALID_PAYMENT_CODE,

    /**
     * Final state. Invalid workflow used (POS/E-Commerce/MATM).
     */
    DECLINED_INVALID_WORKFLOW,

    /**
     * Final state. The Payment Processor reports the merchant's card expired
     */
    DECLINED_PROCESSOR_CARD_EXPIRED,

    /**
     * Final state. The Payment Processor reports a reversal which is not possible
     */
    DECLINED_PROCESSOR_REFUND_NOT_POSSIBLE,

    /**
     * Final state. The Payment Processor has temporarily blacklisted the customer's card. This can be due to uncleared 3DS2 authentication, excessive account verification attempts or other secondary external indications of abuse. The blacklisting is unrelated to this individual request and subsequent tries. The cardholder should be advised to try again after a cooling-off period of 24 hours.
     */
    DECLINED_PROCESSOR_TEMPORARILY_BLACKLISTED,

    /**
     * Final state. A specific, acquirer-defined card transaction limit (that is neither integrated with mpos-wallet nor enforced by the Payment Processor) has been exceeded. The cardholder should be advised that trying again is useless.
     */
    DECLINED_AMOUNT_EXCEEDS_LIMIT,

    /**
     * Final state. The acquirer rejected the transaction, no further details. This could be e.g. due to an exception of the acquiring host, return codes not mapped to mpos-wallet or acquirer policies.
     */
    DECLINED_MERCHANT_REJECTED,

    /**
     * Final state. Rejected based on fraud assessment.
     */
    DECLINED_FRAUD,

    /**
     * Final state. Rejected due to invalid CVV/CVC (card value code)
     */
    DECLINED_INVALID_CVN,

    /**
     * Final state. General GiftCard Activate state, meaning card is already active.
     */
    DECLINED_CARD_ALREADY_ACTIVE,

    /**
     * Final state in the decline group. Unlike its neighbours, this code has no description beyond
     * its name. Inserting a constant anywhere in this enum shifts the ordinal() of every constant
     * after it, so any code that stores or compares ordinals must be updated at the same time.
     */
    DECLINED_INVALID_CLERK,

    /**
     * Final state in the decline group. Its name is all that describes it. Like every constant
     * here, it stays distinct from the ERROR_ and ABORTED_ codes only by its prefix and its place
     * in the declaration order.
     */
    DECLINED_RELOAD_LIMIT_EXCEEDED,

    /**
     * Final state in the decline group, with no description beyond its name. New decline codes
     * belong before the "abort states" marker, so the groups stay contiguous in declaration order.
     */
    DECLINED_VERIFICATION_FAILED,

    /**
     * Final state. EMV transaction declined due to card's or terminal's request.
     */
    DECLINED_CARD_OR_TERMINAL_DECLINED_1ST_GEN_AC,

    /**
     * Final state. Partial Approval attempt failed with Decline. Declined by card's or terminal's request.
     */
    DECLINED_CARD_OR_TERMINAL_DECLINED_2ND_GEN_AC,

    /**
     * Final state. Swipe transaction decline when a forbidden card capture bit (REMOVE_UNUSED_CARDS) is set ('retained') on terminal.
     */
    DECLINED_FORBIDDEN_CARD_CAPTURE_CARD,

    // abort states
    /**
     * Final state. Merchant / Cashier aborted the transaction before any decision has been made.
     */
    ABORTED_MERCHANT_ABORTED,

    /**
     * Final state. Customer aborted the transaction by not entering the PIN on time.
     */
    ABORTED_PIN_ENTRY_TIMED_OUT,

    /**
     * Final state. Shopper did not present the card on time.
     */
    ABORTED_PRESENT_CARD_TIMED_OUT,

    /**
     * Final state. Shopper aborted the process by removing the card early.
     */
    ABORTED_SHOPPER_REMOVED_CARD,

    /**
     * Final state. Shopper aborted the process by cancelling, but not necessary timed out.
     */
    ABORTED_SHOPPER_ABORTED,

    // error states
    /**
     * Final state. Invalid format of any request.
     */
    ERROR_INVALID_PROCESSOR_FORMAT,

    /**
     * Final state. Invalid Transaction State in given Payment Processor.
     */
    ERROR_INVALID_PROCESSOR_STATUS,

    /**
     * Final state. No session, but session expected in given Payment Processor.
     */
    ERROR_MISSING_PROCESSOR_SESSION,

    /**
     * Final state. Invalid session in the given Payment Processor.
     */
    ERROR_INVALID_PROCESSOR_SESSION,

    /**
     * Final state. Given nonce in the given Payment Processor was invalid.
     */
    ERROR_INVALID_PROCESSOR_NONCE,

    /**
     * Final state. Payment Processor connection to the terminal errored or timed out.
     */
    ERROR_PROCESSOR_CONNECTION_ERROR,

    /**
     * Final state. Payment Processor has inconsistent state, unresolved error.
     */
    ERROR_PROCESSOR_FAILED_INCONSISTENT_STATE_UNRESOLVED,

    /**
     * Final state. Payment Processor has inconsistent state, resolved error (auto reversal successful).
     */
    ERROR_PROCESSOR_FAILED_INCONSISTENT_STATE_RESOLVED,

    /**
     * Final state. Payment details extraction at Payment Processor failed.
     */
    ERROR_PROCESSOR_PAYMENT_DETAILS_EXTRACTION_FAILED,

    /**
     * Final state. Payment details invalid at Payment Processor.
     */
    ERROR_PROCESSOR_INVALID_PAYMENT_DETAILS,

    /**
     * Final state. Payment Processor is misconfigured.
     */
    ERROR_PROCESSOR_INVALID_CONFIGURATION,

    /**
     * Final state. Payment Processor does not understand the request.
     */
    ERROR_PROCESSOR_MALFORMED_REQUEST,

    /**
     * Final state. Parallel transaction in the Payment Processor.
     */
    ERROR_PROCESSOR_TRANSACTION_ALREADY_IN_PROGRESS,

    /**
     * Final state. Payment Processor connection to the server timed out.
     */
    ERROR_PROCESSOR_CONNECTION_NO_RESPONSE,

    /**
     * Final state. Card reader error.
     */
    ERROR_TERMINAL_ERROR,

    /**
     * Final state. Card reader error due to timeout.
     */
    ERROR_TERMINAL_TIMEOUT,

    /**
     * Final state. Card reader low battery.
     */
    ERROR_TERMINAL_BATTERY_LOW,

    /**
     * Final state. Invalid request or request format from the server.
     */
    ERROR_SERVER_INVALID_RESPONSE,

    /**
     * Final state. Server unavailable / cannot reach server.
     */
    ERROR_SERVER_UNAVAILABLE,

    /**
     * Final state. Server unable to reach Payment Processor.
     */
    ERROR_SERVER_TIMEOUT,

    /**
     * Final state. Server authentication failed for given accessory.
     */
    ERROR_SERVER_AUTHENTICATION_FAILED,

    /**
     * Final state. Server certificate pinning fails.
     */
    ERROR_SERVER_PINNING_FAILED,

    /**
     * Final state. Server signals that the used accessory has been deactivated.
     */
    ERROR_SERVER_ACCESSORY_DEACTIVATED,

    /**
     * Final state. The used accessory is not assigned to the merchant of the transaction.
     */
    ERROR_SERVER_ACCESSORY_NOT_ASSIGNED_TO_MERCHANT,

    /**
     * Final state. Server received malformed request.
     */
    ERROR_SERVER_MALFORMED_REQUEST,

    /**
     * Final state. Server received invalid transaction type in request.
     */
    ERROR_SERVER_INVALID_TRANSACTION_TYPE,

    /**
     * Final state. Server received invalid transaction status in request
     */
    ERROR_SERVER_INVALID_TRANSACTION_STATUS,

    /**
     * Final state. Server received invalid refund amount in request
     */
    ERROR_SERVER_INVALID_REFUND_AMOUNT,

    /**
     * Final state. The server received an invalid transaction for the application setup. This can happen e.g. in case of tipping
     * being requested and the application being configured with the transaction state option enabled.
     */
    ERROR_SERVER_INVALID_TRANSACTION,

    /**
     * Final state. Declined. The transaction requires manual review.
     */
    ERROR_TRANSACTION_PENDING_MANUAL_REVIEW,

    /**
     * Final state. Declined. Unable to continue with the transaction, because the transaction could not be persisted
     * to the MPOS Server.
     */
    ERROR_TRANSACTION_UNABLE_TO_PERSIST,

    /**
     * Final state of decline transaction. Session timeout.
     */
    ERROR_SESSION_TIMEOUT,

    /**
     * Final state of decline transaction. EMV transaction approved offline by the card.
     */
    ERROR_APPROVED_OFFLINE,

    /**
     * Final state of decline transaction. Internal SDK error.
     */
    ERROR_SDK_INTERNAL_ERROR,

    /**
     * Final state of decline transaction. Invalid customer signature.
     */
    ERROR_INVALID_CUSTOMER_SIGNATURE,

    /**
     * Final state of decline transaction. Invalid card.
     */
    ERROR_CARD_INVALID_CARD,

    /**
     * Final state of decline transaction. AVS not available.
     */
    ERROR_AVS_UNAVAILABLE,

    /**
     * EMV transaction Partial Approval: auto reversal inconclusive
     */
    ERROR_AUTOREVERSAL_INCONCLUSIVE,

    /**
     * EMV transaction Partial Approval: logout after AUTOREVERSAL
     */
    ERROR_AUTOREVERSAL_LOGOUT,

    // unknown reference
    /**
     * The requested reason is unknown (yet).
     */
    UNKNOWN;
}
