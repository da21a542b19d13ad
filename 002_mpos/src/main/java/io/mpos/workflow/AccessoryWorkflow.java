/*
 * Holds what accessory workflows share: the provider, the profiler the update check uses to record
 * the accessory identifier, and a TransactionFragmentFactory that each workflow instance gets its
 * own copy of.
 */
package io.mpos.workflow;

import io.mpos.payment.workflow.TransactionFragmentFactory;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.provider.DefaultProvider;

public abstract class AccessoryWorkflow {

    /**
     * Protected and non-final, so subclasses read it directly, as the update check does.
     */
    protected DefaultProvider provider;
    private Profiler profiler;
    TransactionFragmentFactory workflowHelper;

    public AccessoryWorkflow(DefaultProvider provider) {
        this.profiler = Profiler.getInstance();
        this.provider = provider;
        this.workflowHelper = new TransactionFragmentFactory();
    }

    public DefaultProvider getProvider() {
        return this.provider;
    }

    protected TransactionFragmentFactory getWorkflowHelper() {
        return workflowHelper;
    }

    protected Profiler getProfiler() {
        return profiler;
    }
}
