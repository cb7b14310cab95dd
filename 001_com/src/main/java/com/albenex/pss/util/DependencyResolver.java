package com.albenex.pss.util;

/**
 * Supplies instances of requested types.
 */
public interface DependencyResolver {
    <T> T getInstanceOf(Class<T> clazz);
}
