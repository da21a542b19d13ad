/*
 * Runs the steps described by a set of process-step parameters one after another, each
 * asynchronously, and reports to the ProcessStepCallback once at the end. onFinished is called
 * after every step succeeds, and onError is called on the first failure. start turns the set into
 * an iterator, and processNext advances it from each step's success listener, so steps run in the
 * set's iteration order. Only the TIPPING type is built; abort forwards to the step started most
 * recently.
 */
package io.mpos.steps;

import io.mpos.errors.MposError;
import io.mpos.steps.tipping.TippingProcessStep;
import io.mpos.steps.tipping.TippingStep;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.transactionprovider.processparameters.steps.ProcessStepParameters;
import io.mpos.transactionprovider.processparameters.steps.tipping.TippingProcessStepParameters;

import java.util.Iterator;
import java.util.Set;

/**
 * The ProcessStepChain allows executing
 * asynchronously process steps one by one and returning a callback on completion
 * with success or error.
 */
public final class ProcessStepChain {

    private ProcessStepContext context;
    private ProcessStepCallback callback;
    private TransactionProcessContext processDetails;
    /**
     * Holds the step started most recently. It is not cleared when a step completes, so a call to
     * abort after the chain has ended still reaches that step.
     */
    private TippingStep currentStep;

    public ProcessStepChain(final ProcessStepContext context,
                            final ProcessStepCallback callback, final TransactionProcessContext processDetails) {

        this.context = context;
        this.callback = callback;
        this.processDetails = processDetails;

    }

    public final void start(Set<ProcessStepParameters> parametersSet) {
        // An empty set calls callback.onFinished at once on the calling thread.
        processNext(parametersSet.iterator());
    }

    /**
     * The loop runs through the listener: the next step starts only when the current one calls
     * onSuccess, so a step that reports success synchronously nests the next call on the same
     * stack.
     */
    private void processNext(final Iterator<ProcessStepParameters> iterator) {
        if (iterator.hasNext()) {

            SuccessFailureListener successFailureListener;
            successFailureListener = new SuccessFailureListener() {

                @Override
                public final void onSuccess(Object object) {
                    processNext(iterator);
                }

                @Override
                public final void onFailure(MposError e) {
                    // A failure ends the chain: the iterator is not advanced again, and the
                    // remaining steps never start.
                    callback.onError(e);
                }
            };

            ProcessStepParameters processStepParameters;
            processStepParameters = iterator.next();

            // Null parameters, a null type, or any type other than TIPPING fall through to the
            // IllegalArgumentException below. That exception is thrown to whoever called
            // processNext, which can be the success listener of the previous step.
            if (processStepParameters != null && processStepParameters.getType() != null) {
                switch (processStepParameters.getType()) {

                    case TIPPING:
                        if (processStepParameters instanceof TippingProcessStepParameters) {
                            currentStep = new TippingProcessStep((TippingProcessStepParameters) processStepParameters);
                            currentStep.start(processDetails, successFailureListener);
                            // This return is what keeps the TIPPING case from falling through to
                            // the exception below; any case added here needs one too.
                            return;
                        } else {
                            // A TIPPING type whose parameters are not TippingProcessStepParameters
                            // is rejected before any step starts.
                            throw new IllegalArgumentException("ParametersStep type doesn't correspond to its class");
                        }

                }
            }

            throw new IllegalArgumentException("Don't know how to build " + processStepParameters);

        } else {
            callback.onFinished();
        }
    }

    public final void abort() {
        if (currentStep != null) {
            currentStep.abort();
        }
    }

}
