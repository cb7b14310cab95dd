package com.albenex.pss.util;

/**
 * An interface implemented by classes which wish to provide a human-readable description
 */
public interface Described {
    /**
     * Returns text meant for people to read.
     */
    String getDescription();
}
