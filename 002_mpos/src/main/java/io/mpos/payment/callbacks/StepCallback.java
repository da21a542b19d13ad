package io.mpos.payment.callbacks;

/**
 * Brackets a step with a start signal and an end signal. Neither call passes any data.
 */
public interface StepCallback {
    void onStarted();

    void onFinished();
}
