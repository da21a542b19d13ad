/*
 * Runs validators in the order they were added, against one shared context, and gathers their
 * outcome in a single ValidationResult. Callers chain create, with and, optionally, failFast, then
 * call validate.
 */
package io.mpos.shared.validator;

import io.mpos.shared.helper.Log;

import java.util.ArrayList;
import java.util.List;

public class ValidationExecutor {

    private static final String TAG = "ValidationExecutor";

    private ValidatorContext context;
    private ValidationResult result;
    private List<Validator> validators;
    private boolean failFast;

    private ValidationExecutor() {
        this.context = new ValidatorContext();
        this.result = new ValidationResult();
        this.validators = new ArrayList<Validator>();
        this.failFast = false;
    }

    public static ValidationExecutor create() {
        return new ValidationExecutor();
    }

    public ValidationExecutor with(Validator validator) {
        validators.add(validator);
        return this;
    }

    public ValidationExecutor failFast() {
        this.failFast = true;
        return this;
    }

    public ValidationResult validate() {
        // With no validators, the untouched result is returned and the context never receives it.
        if (validators.isEmpty()) {
            Log.d(TAG, "Nothing to validate");
            return result;
        }
        // The result is put into the context before any validator runs, so each validator can
        // reach it through the context.
        context.setResult(result);
        try {
            // Any false return marks the result as failed. With failFast the loop stops at the
            // first false; otherwise later validators still run.
            for (Validator v : validators) {
                if (!v.validate(context)) {
                    result.setSuccess(false);
                    if (failFast) {
                        break;
                    }
                }
            }
        } catch (Exception exception) {
            result.setSuccess(false);
            result.addError(ValidationError
                    .create("Exception occurred during validation", 0));
        }
        return result;
    }

}
