package io.sydatra.payserver.bridge.model.validation.custom;

import io.sydatra.payserver.bridge.model.message.MessageType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The listed String fields must not be blank when the bean's type is one of the message types.
 */
@Documented
@Constraint(validatedBy = HasFieldsNotBlankForMessageTypesValidator.class)
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface HasFieldsNotBlankForMessageTypes {
    String message() default "fields must not be blank for this message type";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    String[] fields();

    MessageType[] messageTypes();
}
