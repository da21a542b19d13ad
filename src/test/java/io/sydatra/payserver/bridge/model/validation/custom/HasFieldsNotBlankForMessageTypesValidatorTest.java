/*
 * Validates master messages of several types with the default Bean Validation validator and keeps
 * only the violations whose message mentions referenceTag.
 */
package io.sydatra.payserver.bridge.model.validation.custom;

import static org.junit.Assert.assertEquals;

import io.sydatra.payserver.bridge.model.message.MasterMessage;
import io.sydatra.payserver.bridge.model.message.MessageType;

import java.util.List;
import java.util.stream.Collectors;

import javax.validation.Validation;

import org.junit.Test;

/** ABORT_OPERATION and SUBMIT_SIGNATURE requests must name the execute they refer to. */
public class HasFieldsNotBlankForMessageTypesValidatorTest {

    private static List<String> violations(MessageType type, String referenceTag) {
        MasterMessage message = new MasterMessage();
        message.setType(type);
        // A fixed tag lets the expected message name it, as in "tag t1".
        message.setTag("t1");
        message.setReferenceTag(referenceTag);
        return Validation.buildDefaultValidatorFactory().getValidator().validate(message).stream()
                .map(violation -> violation.getMessage())
                .filter(text -> text.contains("referenceTag"))
                .collect(Collectors.toList());
    }

    @Test
    public void referringRequestsNeedAReferenceTag() {
        // An empty reference tag counts as missing, and the full message names both the type and
        // the tag.
        assertEquals(List.of("The message with type ABORT_OPERATION_REQUEST and tag t1, must contain a referenceTag"),
                violations(MessageType.ABORT_OPERATION_REQUEST, ""));
        // Null also fails and a present tag passes. A type outside the rule needs no reference tag
        // at all.
        assertEquals(1, violations(MessageType.SUBMIT_SIGNATURE_REQUEST, null).size());
        assertEquals(0, violations(MessageType.SUBMIT_SIGNATURE_REQUEST, "t0").size());
        assertEquals(0, violations(MessageType.GET_DEVICES_REQUEST, null).size());
    }
}
