/*
 * Contract for a workflow that can be started, queried for completion and given a completion
 * callback.
 */
package io.mpos.workflow;

import io.mpos.payment.callbacks.ResultCallback;

public interface Workflow {

    public void setCompletionListener(ResultCallback completionListener);

    public boolean isComplete();

    public void start();
}
