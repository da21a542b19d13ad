package io.mpos.shared.validator;

/**
 * One check run by the {@link ValidationExecutor}.
 */
public interface Validator {

    /**
     * @param context where the check adds its errors
     * @return whether the check passed
     */
    boolean validate(ValidatorContext context);
}
