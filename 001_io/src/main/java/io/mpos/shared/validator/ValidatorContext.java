package io.mpos.shared.validator;

/**
 * Hands the shared result of a validation run to the validators, so they can add their errors.
 */
public class ValidatorContext {

    private ValidationResult result;

    public void setResult(ValidationResult result) {
        this.result = result;
    }

    public void addError(ValidationError error) {
        result.addError(error);
    }
}
