/*
 * Checks an optional custom identifier against a pattern compiled on first use; null is accepted,
 * and a mismatch is reported by throwing rather than by returning false.
 */
package io.mpos.transactions.parameters.validation;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParametersValidationUtils {

    /**
     * Stays null until the first non-null identifier is checked.
     */
    private static Pattern CUSTOM_ID_REGEX = null;

    public static boolean assertValidCustomIdentifier(String customIdentifier){
        if(customIdentifier == null){
            return true;
        }

        if(CUSTOM_ID_REGEX == null){
            CUSTOM_ID_REGEX = Pattern.compile("^[a-zA-Z0-9_-]{0,256}$");
        }

        Matcher m = CUSTOM_ID_REGEX.matcher(customIdentifier);
        // matches() tests the whole string, so "order-42" passes, "order 42" throws because of the
        // space, and an empty string passes under the zero-length lower bound.
        if(!m.matches()){
            throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, String.format("custom identifier '%s' needs to follow the pattern '%s'", customIdentifier, CUSTOM_ID_REGEX.toString()));
        }
        return true;
    }
}
