/*
 * Base for workflows: holds the WorkflowFragmentFactory subclasses build steps from, replaceable
 * through setFragmentFactory, and a Profiler taken from Profiler.getInstance() when each workflow
 * is constructed.
 */
package io.mpos.accessory.workflow;

import io.mpos.payment.workflow.request.WorkflowFragmentFactory;
import io.mpos.shared.helper.Profiler;

public abstract class AbstractWorkflow {

	protected WorkflowFragmentFactory fragmentFactory;
	private Profiler profiler =  Profiler.getInstance();

	public AbstractWorkflow(WorkflowFragmentFactory fragmentFactory) {
		super();
		this.fragmentFactory = fragmentFactory;
	}

	protected WorkflowFragmentFactory getFragmentFactory() {
		return fragmentFactory;
	}
	
	public void setFragmentFactory(WorkflowFragmentFactory fragmentFactory) {
		this.fragmentFactory = fragmentFactory;
	}
	
	protected Profiler getProfiler() {
		return profiler;
	}
}
