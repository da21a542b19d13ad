package io.mpos.core.process.steps.handlers;

import io.mpos.core.process.steps.ParametersStepContext;
import io.mpos.shared.communicationmodules.SuccessFailureListener;

/**
 * One parameter step. Outcomes are reported through the listener, and cancel() stops a running
 * step.
 */
public interface ParametersStepHandler {

    void execute(ParametersStepContext context, SuccessFailureListener listener);

    void cancel();
}
