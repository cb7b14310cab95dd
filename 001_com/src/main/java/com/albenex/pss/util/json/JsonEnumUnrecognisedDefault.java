/*
 * Type-level annotation that holds one required string value and is kept at runtime, so code can
 * read it by reflection.
 */
package com.albenex.pss.util.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = { ElementType.TYPE })
@Retention(value = RetentionPolicy.RUNTIME)
public @interface JsonEnumUnrecognisedDefault {
    String value();
}
