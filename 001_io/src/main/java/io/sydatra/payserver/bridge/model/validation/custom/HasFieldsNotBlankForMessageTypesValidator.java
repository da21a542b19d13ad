/*
 * Implements a Bean Validation constraint that requires the listed String properties to be
 * non-empty, but only on objects whose type property is one of the annotation's message types. The
 * object is read reflectively through its type, tag and listed properties. The first empty field
 * ends the check with a single bean-level violation. Reflection failures are rethrown as
 * ValidationException.
 */
package io.sydatra.payserver.bridge.model.validation.custom;

import io.netty.util.internal.StringUtil;
import io.sydatra.payserver.bridge.model.message.MessageType;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.ValidationException;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * A Validator for
 * {@link io.sydatra.payserver.bridge.model.validation.custom.HasFieldsNotBlankForMessageTypes}
 */
public class HasFieldsNotBlankForMessageTypesValidator implements ConstraintValidator<HasFieldsNotBlankForMessageTypes, Object> {

    /**
     * Every validated object must have readable type and tag properties; otherwise the reflective
     * read throws and validation fails with an exception.
     */
    private static final String TYPE = "type";
    private static final String TAG = "tag";
    private List<String> fields;
    private List<MessageType> messageTypes;

    @Override
    public void initialize(HasFieldsNotBlankForMessageTypes hasFieldsNotBlankForMessageTypes) {
        this.fields = Arrays.asList(hasFieldsNotBlankForMessageTypes.fields());
        this.messageTypes = Arrays.asList(hasFieldsNotBlankForMessageTypes.messageTypes());
    }

    @Override
    public boolean isValid(Object object, ConstraintValidatorContext context) {
        try {
            MessageType messageType = (MessageType) PropertyUtils.getProperty(object, TYPE);
            // A null type matches none of the configured types, so such objects pass.
            boolean isMessageTypeFound = messageTypes.stream().anyMatch((type) -> type.equals(messageType));

            for (String field:fields) {
                // Each listed property must hold a String; any other type raises
                // ClassCastException rather than ValidationException.
                String fieldValue  = (String) PropertyUtils.getProperty(object, field);
                // Only null or zero-length strings count as blank here; a whitespace-only value
                // passes.
                boolean isFieldValueBlank =
                        StringUtil.isNullOrEmpty(fieldValue);

                // The fields are read even when the type does not match, so a missing getter fails
                // validation even where no rule applies.
                if (isMessageTypeFound && isFieldValueBlank) {
                    String message = getValidationMessage(object, messageType);
                    context.disableDefaultConstraintViolation();
                    context
                            .buildConstraintViolationWithTemplate(message)
                            .addBeanNode()
                            .addConstraintViolation();

                    return false;
                }
            }

        } catch (IllegalAccessException e) {
            throw new ValidationException(e);
        } catch (InvocationTargetException e) {
            throw new ValidationException(e);
        } catch (NoSuchMethodException e) {
            throw new ValidationException(e);
        }

        return true;
    }

    /**
     * messageType is non-null here, because only a type found in the list reaches this call. The
     * text is fixed apart from the type name and tag.
     */
    private String getValidationMessage(Object object, MessageType messageType) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        String tag = (String) PropertyUtils.getProperty(object, TAG);
        return "The message with type " + messageType.name() + " and tag " + tag + ", must contain a referenceTag";
    }
}
