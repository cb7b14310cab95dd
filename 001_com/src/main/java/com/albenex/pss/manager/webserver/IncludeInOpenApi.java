package com.albenex.pss.manager.webserver;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * IncludeInOpenApi annotation is used on Api and Protocol classes to include them
 * in the Open API spec under the given {@link OpenApiGroup}.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface IncludeInOpenApi {
    /**
     * Classes that don't name a group are placed in GENERAL.
     */
    OpenApiGroup group() default OpenApiGroup.GENERAL;
}
