package com.albenex.pss.manager.metadata;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for customizing how logging prints certain values that may be
 * confidential and should not normally be printed. Use if your field values
 * should have limited or restricted exposure. The default action is to show
 * ellipses rather than a confidential or long value, or count values for an
 * array.
 * 
 * A field carrying this annotation is redacted by its own rule only; any
 * annotations on the subproperties of its type are not taken into account.
 */
@Target(value = ElementType.FIELD)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface JsonRedact {
	/**
	 * Specifies which action to use to redact this property.
	 */
	JsonRedactionAction action() default JsonRedactionAction.DEFAULT;
}
