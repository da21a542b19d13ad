/*
 * Declares a field-level constraint. MajorVersionMatchesValidator checks it by comparing only the
 * text before the first dot.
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
 * The annotated "major.minor" version must have the same major part as the given version.
 */
@Documented
@Constraint(validatedBy = MajorVersionMatchesValidator.class)
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface MajorVersionMatches {
    /**
     * {version} is a message parameter that Bean Validation fills from the version element.
     */
    String message() default "major version must be the same as in {version}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    /**
     * This is the reference version. For example, with "3.1" only "3" is compared.
     */
    String version();
}
