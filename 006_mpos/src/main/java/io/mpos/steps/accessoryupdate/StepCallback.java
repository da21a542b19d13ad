package io.mpos.steps.accessoryupdate;

/**
 * Receives the result of one run of a process step.
 */
public interface StepCallback<T extends StepResult> {

    void onResult(T result);
}
