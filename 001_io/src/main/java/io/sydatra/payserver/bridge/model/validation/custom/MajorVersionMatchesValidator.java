/*
 * Checks a String field by comparing the text before its first dot with that of the annotation's
 * reference version.
 */
package io.sydatra.payserver.bridge.model.validation.custom;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * A Validator for
 * {@link io.sydatra.payserver.bridge.model.validation.custom.MajorVersionMatches}
 */
public class MajorVersionMatchesValidator implements ConstraintValidator<MajorVersionMatches, String> {

    /**
     * Computed once in initialize, so isValid relies on initialize having run first.
     */
    private String majorVersion;

    @Override
    public void initialize(MajorVersionMatches majorVersionMatches) {
        this.majorVersion = majorOf(majorVersionMatches.version());
    }

    @Override
    public boolean isValid(String version, ConstraintValidatorContext context) {
        // A null value fails. With reference "2.0", the value "2.7" gives "2" and is valid, while
        // "10.0" gives "10" and is invalid.
        return version != null && majorVersion.equals(majorOf(version));
    }

    private static String majorOf(String version) {
        // split takes a regular expression, which is why the dot is escaped. A version with no dot
        // yields the whole string as its major part.
        return version.split("\\.")[0];
    }
}
