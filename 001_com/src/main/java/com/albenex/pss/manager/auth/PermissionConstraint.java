package com.albenex.pss.manager.auth;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Designates the permission required to access a method, encoded in the
 * {@link #value()} attribute.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PermissionConstraint {
    /**
     * Kept at runtime and limited to methods, so the permission can be read by reflection on the
     * called method.
     */
    String value();
}
