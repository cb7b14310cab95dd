/*
 * Declares a single method by which implementers return a description string.
 */
package com.albenex.pss.discovery.util;

public interface Described {
    String getDescription();
}
