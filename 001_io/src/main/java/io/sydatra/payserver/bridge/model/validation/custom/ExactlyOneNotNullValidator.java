/*
 * Implements a Bean Validation constraint that accepts an object only when exactly one of the
 * property names listed in the annotation reads as non-null. initialize copies the names once, and
 * isValid reads each one through its bean getter and counts the non-null values.
 */
package io.sydatra.payserver.bridge.model.validation.custom;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.ValidationException;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * A Validator for
 * {@link io.sydatra.payserver.bridge.model.validation.custom.ExactlyOneNotNull}
 */
public class ExactlyOneNotNullValidator implements ConstraintValidator<ExactlyOneNotNull, Object> {

    private List<String> fields;

    @Override
    public void initialize(ExactlyOneNotNull exactlyOneNotNull) {
        this.fields = Arrays.asList(exactlyOneNotNull.fields());
    }

    @Override
    public boolean isValid(Object object, ConstraintValidatorContext context) {

        // Fewer than two names is a setup error, so it is thrown as an exception rather than
        // reported as a violation.
        if (fields.isEmpty() || fields.size() == 1) {
            throw new ValidationException("ExactlyOneNotNull validation must have two or more fields specified.");
        }

        long notNullFields = fields
                .stream()
                .map(field -> {
                    try {
                        // A missing or failing getter stops validation with a ValidationException;
                        // it is not counted as null.
                        return PropertyUtils.getProperty(object, field);
                    } catch (ReflectiveOperationException e) {
                        throw new ValidationException(e);
                    }
                })
                .filter(Objects::nonNull)
                .count();


        // Zero and several non-null values both fail. For example, with fields a and b both set,
        // the count is 2, and the bean gets one violation listing "a, b" in place of the default
        // message.
        if (notNullFields != 1) {
            context.disableDefaultConstraintViolation();
            context
                    .buildConstraintViolationWithTemplate("exactly one of the fields must be non-null: " +  String.join(", ", fields))
                    .addBeanNode()
                    .addConstraintViolation();

            return false;
        }

        return true;
    }
}
