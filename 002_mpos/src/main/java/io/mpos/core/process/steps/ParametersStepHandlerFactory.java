/*
 * Maps a parameters step to its handler. ASK_FOR_TIP is the only known type, and it yields an
 * AskForTipStep carrying the step's suggested amount; anything else throws
 * IllegalArgumentException.
 */
package io.mpos.core.process.steps;

import io.mpos.core.process.steps.handlers.AskForTipStep;
import io.mpos.core.process.steps.handlers.ParametersStepHandler;
import io.mpos.transactionprovider.processparameters.steps.AskForTipParametersStep;
import io.mpos.transactionprovider.processparameters.steps.TransactionProcessParametersStep;

public class ParametersStepHandlerFactory {

    public ParametersStepHandler createStepHandler(TransactionProcessParametersStep step) {
        // A null step or type is rejected here, because switching on a null enum would throw
        // NullPointerException instead.
        if (step == null || step.getType() == null) {
            throw new IllegalArgumentException("Don't know how to build " + step);
        }

        switch (step.getType()) {
            case ASK_FOR_TIP:
                // The suggested amount is read through the AskForTipParametersStep cast, so the
                // type and the class must agree.
                if (step instanceof AskForTipParametersStep) {
                    return new AskForTipStep(((AskForTipParametersStep) step).getSuggestedAmount());
                }
                else {
                    throw new IllegalArgumentException("ParametersStep type doesn't correspond to its class");
                }
            default:
                throw new IllegalArgumentException("Don't know how to build " + step);
        }
    }
}
