/*
 * Validates a message in two passes with a Bean Validation Validator and reports any failure as a
 * MessageProcessingException that carries the message.
 */
package io.sydatra.payserver.server.processor.validation;

import io.sydatra.payserver.bridge.model.message.MasterMessage;
import io.sydatra.payserver.bridge.model.validation.Second;
import io.sydatra.payserver.server.exception.MessageProcessingException;

import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.validation.ConstraintViolation;
import javax.validation.Validator;

/**
 * Runs the default constraints first and the Second group only when those passed; the first
 * failing pass throws with all its violations.
 */
public class MessageValidatorImpl implements MessageValidator {

    private Validator validator;

    @Inject
    public MessageValidatorImpl(Validator validator) {
        this.validator = validator;
    }

    @Override
    public void validate(MasterMessage message) throws MessageProcessingException {
        Set<ConstraintViolation<MasterMessage>> violations = validator.validate(message);
        if (violations.isEmpty()) {
            // The Second group runs only on messages that passed every default constraint.
            violations = validator.validate(message, Second.class);
        }
        if (!violations.isEmpty()) {
            // Each reason reads "propertyPath message". Sorting fixes their order, since the set
            // has none, and "; " joins them.
            String reasons = violations.stream()
                    .map(violation -> violation.getPropertyPath() + " " + violation.getMessage())
                    .sorted()
                    .collect(Collectors.joining("; "));
            // The exception holds the offending message along with the joined reasons.
            throw new MessageProcessingException(message, "Invalid message: " + reasons);
        }
    }
}
