package com.albenex.pss.manager.webserver;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * HideInWadl annotation is used to make resource methods invisible in generated WADL.
 * @see IncludeInWadl
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface HideInWadl {
}
