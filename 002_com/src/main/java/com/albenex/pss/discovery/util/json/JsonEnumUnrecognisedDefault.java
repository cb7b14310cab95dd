/*
 * Marks a type with a string constant name that stays readable through reflection at runtime.
 */
package com.albenex.pss.discovery.util.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface JsonEnumUnrecognisedDefault {
    String value();
}
