package io.mpos.transactionprovider.processparameters.steps;

/**
 * A step of a transaction process in the older step form, typed by {@link StepType}.
 */
public interface TransactionProcessParametersStep {

    enum StepType {
        ASK_FOR_TIP
    }

    StepType getType();
}
