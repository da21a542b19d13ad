package io.mpos.transactionprovider.processparameters.steps;

/**
 * The parameters of one step of a transaction process.
 */
public interface ProcessStepParameters {

    ProcessStepParametersType getType();
}
