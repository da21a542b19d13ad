package io.mpos.shared.workflows;

/**
 * The phase of a payment workflow: before the payment, during it, after it, or aborted.
 */
public enum PaymentWorkflowState {
    PREPAYMENT,
    IN_PAYMENT,
    POST_PAYMENT,
    ABORT
}
