package io.mpos.workflow.transaction;

import io.mpos.accessory.workflow.Abortable;
import io.mpos.shared.workflows.WorkflowInteraction;

/**
 * A transaction workflow that can be aborted and that takes part in the transaction actions.
 */
public interface InteractiveTransactionWorkflow extends Abortable, WorkflowInteraction {
}
