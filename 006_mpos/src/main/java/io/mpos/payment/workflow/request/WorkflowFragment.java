package io.mpos.payment.workflow.request;

import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionresponse.TransactionActionResponse;

/**
 * One fragment of a payment workflow. A fragment implements either start() or execute(); each
 * runs the other by default. Once aborted, a fragment reports nothing more.
 */
public abstract class WorkflowFragment {

    public enum WorkflowStepState {
        RUNNING,
        ABORT
    }

    protected WorkflowStepState state = WorkflowStepState.RUNNING;

    public void start() {
        execute();
    }

    public void execute() {
        start();
    }

    public void abort() {
        this.state = WorkflowStepState.ABORT;
    }

    protected void onCancel() {
    }

    /**
     * A transaction action the fragment requested has been answered. Fragments that request no
     * action ignore it.
     */
    public void onActionResponse(TransactionAction action, TransactionActionResponse response) {
    }
}
