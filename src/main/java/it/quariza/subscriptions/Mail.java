/*
 * Runtime-visible marker for a field or parameter that must hold a valid email address. Validator
 * reads error_message to choose the text.
 */
package it.quariza.subscriptions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.PARAMETER })
public @interface Mail {
    int error_message() default 0;
}
