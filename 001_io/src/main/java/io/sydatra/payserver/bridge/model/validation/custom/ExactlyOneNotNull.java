/*
 * Declares a class-level Bean Validation constraint. ExactlyOneNotNullValidator does the check,
 * and the fields element names the bean fields it inspects.
 */
package io.sydatra.payserver.bridge.model.validation.custom;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Exactly one of the listed fields of the bean must be non-null.
 */
@Documented
@Constraint(validatedBy = ExactlyOneNotNullValidator.class)
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ExactlyOneNotNull {
    /**
     * This text is used when the constraint fails, unless a use overrides it.
     */
    String message() default "exactly one of the fields must be non-null";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    /**
     * Has no default, so every use must list field names. Because they are strings, a renamed
     * field is not caught at compile time.
     */
    String[] fields();
}
