package com.squareup.wire;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used to declare fields which are part of a protocol buffer message.
 *
 */
@Target(value = ElementType.FIELD)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface ProtoField {
    /**
     * Gets the tag number of the annotated field.
     */
    int tag();

    /**
     * Gets the type of the field.
     */
    Message.Datatype type() default Message.Datatype.MESSAGE;

    /**
     * Gets the label for the field.
     */
    Message.Label label() default Message.Label.OPTIONAL;

    /**
     * Gets a boolean indicating whether the field is deprecated. Defaults to {@code false}.
     */
    boolean deprecated() default false;

    /**
     * Boolean indicating whether the field should be redacted when the message containing this field is {@code
     * toString()}ed.
     */
    boolean redacted() default false;
}
