/*
 * Runtime field annotation marking an audit identifier, with an innerId flag that defaults to
 * false.
 */
package com.albenex.pss.manager.logic.audit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AuditIdentifier {

    @SuppressWarnings("unused")
    boolean innerId() default false;
}
