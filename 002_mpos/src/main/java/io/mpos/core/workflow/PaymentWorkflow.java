package io.mpos.core.workflow;

import io.mpos.payment.callbacks.ResultCallback;
import io.mpos.shared.workflows.WorkflowInteraction;
import io.mpos.workflow.nfc.PaymentWorkflowListener;

/**
 * A payment workflow of part 002 (io.mpos.workflow.nfc): it is started with a listener, takes
 * action responses, and can be aborted while the payment has not yet begun.
 */
public interface PaymentWorkflow extends WorkflowInteraction {

    /**
     * Outcome of the payment; UNKNOWN until one is known.
     */
    enum PaymentOutcome {
        UNKNOWN
    }

    /**
     * @return true while the workflow can still be aborted
     */
    boolean isComplete();

    /**
     * Starts the workflow; every result goes to the listener.
     */
    void notifyStatus(PaymentWorkflowListener listener);

    /**
     * Aborts the workflow; the callback gets the result of the abort.
     */
    void setCompletionListener(ResultCallback completionCallback);

    /**
     * Ends the workflow because the accessory was disconnected.
     */
    void start();
}
