package io.mpos.core.workflow;

import io.mpos.shared.workflows.WorkflowInteraction;
import io.mpos.workflow.Workflow;
import io.mpos.workflow.nfc.PaymentWorkflowListener;

/**
 * A payment workflow of part 002 (io.mpos.workflow.nfc): a Workflow that is started with a
 * listener and takes action responses.
 */
public interface PaymentWorkflow extends Workflow, WorkflowInteraction {

    /**
     * Outcome of the payment; UNKNOWN until one is known.
     */
    enum PaymentOutcome {
        UNKNOWN
    }

    /**
     * Starts the workflow; every result goes to the listener.
     */
    void start(PaymentWorkflowListener listener);
}
