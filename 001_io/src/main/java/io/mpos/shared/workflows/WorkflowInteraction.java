package io.mpos.shared.workflows;

import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionresponse.TransactionActionResponse;
import io.mpos.transactions.actionsupport.TransactionActionSupport;

/**
 * The channel between a running workflow and the integrator: the workflow asks for an action,
 * and the integrator's answer comes back through it.
 */
public interface WorkflowInteraction {

    void requestAction(TransactionAction action, TransactionActionSupport actionSupport);

    void continueWithAction(TransactionAction action, TransactionActionResponse actionResponse);
}
