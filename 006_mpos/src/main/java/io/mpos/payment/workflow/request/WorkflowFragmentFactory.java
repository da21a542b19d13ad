package io.mpos.payment.workflow.request;

/**
 * Creates the fragments of the payment and accessory workflows; each workflow is given the
 * factory it uses.
 */
public class WorkflowFragmentFactory {
}
