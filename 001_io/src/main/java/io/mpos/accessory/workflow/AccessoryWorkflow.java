/*
 * Joins abort handling with workflow interaction and adds a start entry point that reports to an
 * EmptyTransactionListener.
 */
package io.mpos.accessory.workflow;

import io.mpos.workflow.magstripe.EmptyTransactionListener;
import io.mpos.shared.workflows.WorkflowInteraction;

public interface AccessoryWorkflow extends AbortableWorkflow, WorkflowInteraction {

    /**
     * Starts the processing
     */
    void start(EmptyTransactionListener listener);

}
