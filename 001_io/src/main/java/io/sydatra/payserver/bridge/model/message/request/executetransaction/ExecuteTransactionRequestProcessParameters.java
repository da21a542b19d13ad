/*
 * Carries optional process-step settings for transaction execution, converting between the SDK's
 * TransactionProcessParameters and a bean whose steps object holds at most one ask-for-tip step.
 * The copying constructor reads the steps out of SDK parameters, and
 * asSdkTransactionProcessParameters adds them back to a fresh builder.
 */
package io.sydatra.payserver.bridge.model.message.request.executetransaction;

import io.mpos.transactionprovider.processparameters.TransactionProcessParameters;
import io.mpos.transactionprovider.processparameters.steps.tipping.TippingProcessStepParameters;

/**
 * Enables developers to optionally pass configuration values specifically for manipulating process steps during execution.
 */
public class ExecuteTransactionRequestProcessParameters {

    private ExecuteTransactionRequestProcessParametersSteps steps;

    public ExecuteTransactionRequestProcessParameters() {
    }

    public ExecuteTransactionRequestProcessParameters(TransactionProcessParameters processParameters) {
        // With null or empty SDK steps, steps stays null, and asSdkTransactionProcessParameters
        // then builds parameters with no steps added.
        if (processParameters.getSteps() != null && !processParameters.getSteps().isEmpty()) {
            steps = new ExecuteTransactionRequestProcessParametersSteps();
            processParameters.getSteps().forEach(step -> {
                switch (step.getType()) {
                    // Only tipping steps are kept; the cast relies on a TIPPING step being a
                    // TippingProcessStepParameters, and a second tipping step replaces the first
                    // because setAskForTip overwrites it.
                    case TIPPING:
                        ExecuteTransactionRequestProcessParametersAskForTip askForTip = new ExecuteTransactionRequestProcessParametersAskForTip();
                        askForTip.setSuggestedAmount(((TippingProcessStepParameters) step).getSuggestedAmount());
                        steps.setAskForTip(askForTip);
                        break;
                    default:
                        break;
                }
            });
        }
    }

    public TransactionProcessParameters asSdkTransactionProcessParameters() {
        TransactionProcessParameters.Builder builder = new TransactionProcessParameters.Builder();
        if (steps != null) {
            if (steps.getAskForTip() != null) {
                builder.addAskForTipStep(steps.getAskForTip().getSuggestedAmount());
            }
        }
        return builder.build();
    }

    public ExecuteTransactionRequestProcessParametersSteps getSteps() {
        return steps;
    }

    public void setSteps(ExecuteTransactionRequestProcessParametersSteps steps) {
        this.steps = steps;
    }
}
