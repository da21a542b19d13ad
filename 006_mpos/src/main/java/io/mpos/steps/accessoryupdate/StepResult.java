package io.mpos.steps.accessoryupdate;

import io.mpos.errors.MposError;

/**
 * Base of the step results: the status, and the error when the step failed.
 */
public abstract class StepResult {

    protected ResultStatus status;
    protected MposError error;

    public ResultStatus getStatus() {
        return status;
    }

    public MposError getError() {
        return error;
    }
}
