package com.albenex.pss.manager.webserver;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * IncludeInWadl annotation is used on Api and Protocol classes to declare that members
 * of the class should be included in generated WADL. Individual methods can be
 * hidden from WADL using {@link HideInWadl}.
 * @see HideInWadl
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface IncludeInWadl {
}
