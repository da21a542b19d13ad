/*
 * Validates execute requests with the default Bean Validation validator and counts only violations
 * of the exactly-one rule over the session identifier and the transaction parameters.
 */
package io.sydatra.payserver.bridge.model.validation.custom;

import static org.junit.Assert.assertEquals;

import io.sydatra.payserver.bridge.model.message.request.ExecuteTransactionRequest;
import io.sydatra.payserver.bridge.model.message.request.executetransaction.ExecuteTransactionRequestParameters;

import io.mpos.transactions.Currency;
import io.mpos.transactions.parameters.TransactionParameters;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import javax.validation.Validation;

import org.junit.Test;

/** An EXECUTE_TRANSACTION names either a session identifier or transaction parameters, never both. */
public class ExactlyOneNotNullValidatorTest {
    /**
     * A 1 EUR charge converted to request parameters and shared by all cases, because only whether
     * the field is null matters here.
     */
    private static final ExecuteTransactionRequestParameters PARAMETERS = ExecuteTransactionRequestParameters
            .createExecuteTransactionRequestParametersFromTransactionParameters(
                    new TransactionParameters.Builder().charge(BigDecimal.ONE, Currency.EUR).build());
    /**
     * Must match the constraint's message exactly, since violations are filtered by string
     * equality.
     */
    private static final String RULE = "exactly one of the fields must be non-null: sessionIdentifier, transactionParameters";

    private static List<String> ruleViolations(String sessionIdentifier, ExecuteTransactionRequestParameters parameters) {
        ExecuteTransactionRequest request = new ExecuteTransactionRequest();
        request.setSessionIdentifier(sessionIdentifier);
        request.setTransactionParameters(parameters);
        // Other constraints on the request may also fail, so filtering by message keeps only the
        // rule under test.
        return Validation.buildDefaultValidatorFactory().getValidator().validate(request).stream()
                .map(violation -> violation.getMessage())
                .filter(RULE::equals)
                .collect(Collectors.toList());
    }

    @Test
    public void bothOrNeitherAreRejectedAndOneAlonePasses() {
        // Both set or both null give one violation each; either one alone gives none.
        assertEquals(1, ruleViolations("session", PARAMETERS).size());
        assertEquals(1, ruleViolations(null, null).size());
        assertEquals(0, ruleViolations("session", null).size());
        assertEquals(0, ruleViolations(null, PARAMETERS).size());
    }
}
