package io.mpos.workflow.magstripe;

/**
 * Detail values of a payment workflow's state. NONE means that no detail is set.
 */
final class PaymentWorkflowStateDetails {

    static final int NONE = 0;

    private PaymentWorkflowStateDetails() {
    }
}
