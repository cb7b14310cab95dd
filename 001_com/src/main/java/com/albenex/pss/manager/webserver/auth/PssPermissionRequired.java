package com.albenex.pss.manager.webserver.auth;

import com.albenex.pss.manager.auth.PssPermission;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is used by the backend service-handling code to require a
 * specific permission to call a service.
 */
@Inherited
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface PssPermissionRequired
{
    // Empty by default, so no particular permission is named unless listed.
    PssPermission[] value() default {};

    // Decides how the caller is authenticated; certificate validation applies only to DEVICE and
    // VDS.
    ApiAuthType type() default ApiAuthType.LOGIN;

    boolean anon() default false;   // if anonymous is allowed and we should have an anonymous user attached to the request
}
