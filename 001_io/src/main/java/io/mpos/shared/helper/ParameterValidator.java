package io.mpos.shared.helper;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;

import java.util.List;

/**
 * Checks the arguments of the public API; each value is named by the entry at the same position
 * of the names list.
 */
public class ParameterValidator {

    /**
     * @throws MposRuntimeException with PARAMETER_MISSING for the first null value
     */
    public static void checkNull(List<?> values, List<String> names) {
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i) == null) {
                throw new MposRuntimeException(ErrorType.PARAMETER_MISSING, names.get(i) + " must not be null");
            }
        }
    }

    /**
     * @throws MposRuntimeException with PARAMETER_MISSING for the first null value, or with
     *                              PARAMETER_INVALID for the first empty one
     */
    public static void checkNullOrEmpty(List<String> values, List<String> names) {
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i) == null) {
                throw new MposRuntimeException(ErrorType.PARAMETER_MISSING, names.get(i) + " must not be null");
            }
            if (values.get(i).isEmpty()) {
                throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, names.get(i) + " must not be empty");
            }
        }
    }
}
