/*
 * Runs a set of parameters steps one at a time, in the order the set's iterator gives. For each
 * step, the factory builds a handler, which is given the shared context. Each handler's success
 * callback moves the shared iterator on to the next step. The first failure goes to the completion
 * callback's onError and ends the run, while running out of steps calls onFinished. cancel reaches
 * only the handler started most recently.
 */
package io.mpos.core.process.steps;

import io.mpos.errors.MposError;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.core.process.steps.handlers.ParametersStepHandler;
import io.mpos.steps.ProcessStepCallback;
import io.mpos.transactionprovider.processparameters.steps.TransactionProcessParametersStep;

import java.util.Iterator;
import java.util.Set;

public class ParametersStepExecutor {

    private ParametersStepHandlerFactory stepFactory;
    private ProcessStepCallback completionHandler;
    private ParametersStepContext context;
    /**
     * This is the last handler created; it is not cleared when the run ends, so a late cancel
     * still reaches the final handler.
     */
    private ParametersStepHandler currentHandler;

    public ParametersStepExecutor(ParametersStepHandlerFactory parametersStepHandlerFactory, ProcessStepCallback completionHandler, ParametersStepContext context) {
        this.stepFactory = parametersStepHandlerFactory;
        this.completionHandler = completionHandler;
        this.context = context;
    }

    public void runSteps(final Set<TransactionProcessParametersStep> steps) {
        // An empty set reports onFinished at once, before this call returns.
        runNextStep(steps.iterator());
    }

    // Steps run one after another; a successful step starts the next one.
    private void runNextStep(final Iterator<TransactionProcessParametersStep> steps) {
        if (steps.hasNext()) {
            SuccessFailureListener stepListener = new SuccessFailureListener() {
                @Override
                public void onSuccess(Object object) {
                    // The next step starts from inside the previous handler's success callback, so
                    // a handler that succeeds synchronously adds to the call stack for each step.
                    runNextStep(steps);
                }

                @Override
                public void onFailure(MposError e) {
                    // No further steps are pulled from the iterator after a failure, and
                    // onFinished is not called.
                    completionHandler.onError(e);
                }
            };

            TransactionProcessParametersStep step = steps.next();
            // An unknown step type makes the factory throw IllegalArgumentException, which leaves
            // through runSteps or through the previous handler's onSuccess call.
            currentHandler = stepFactory.createStepHandler(step);
            currentHandler.execute(context, stepListener);
        } else {
            completionHandler.onFinished();
        }
    }

    public void cancel() {
        if (currentHandler != null) {
            currentHandler.cancel();
        }
    }
}
