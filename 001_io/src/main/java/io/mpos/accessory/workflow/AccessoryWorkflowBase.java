/*
 * Shared base for accessory workflows: it takes the shared Profiler instance at construction and
 * holds a replaceable TransactionFragmentFactory.
 */
package io.mpos.accessory.workflow;

import io.mpos.transactions.workflow.TransactionFragmentFactory;
import io.mpos.shared.helper.Profiler;

public abstract class AccessoryWorkflowBase {

     private Profiler profiler;

     public AccessoryWorkflowBase() {
        profiler = Profiler.getInstance();
    }

     /**
      * Each instance starts with its own new factory; the setter replaces it as given.
      */
     private TransactionFragmentFactory fragmentFactory = new TransactionFragmentFactory();



    public TransactionFragmentFactory getFragmentFactory() {
        return fragmentFactory;
    }

    public void setFragmentFactory(TransactionFragmentFactory fragmentFactory) {
        this.fragmentFactory = fragmentFactory;
    }

    protected Profiler getProfiler() {
        return profiler;
    }
}
