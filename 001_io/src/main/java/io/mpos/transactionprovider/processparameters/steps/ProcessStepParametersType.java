package io.mpos.transactionprovider.processparameters.steps;

/**
 * The kinds of process steps.
 */
public enum ProcessStepParametersType {
    TIPPING
}
