/*
 * A metrics sink arranged as a tree of named children. It records string, numeric and boolean
 * labels and captured exceptions, and finish ends the measurement. verbose defaults to false.
 */
package com.albenex.pss.mediaserver;

public interface Metrics {

    Metrics createChildMetrics(String name);

    void finish();

    void setLabel(String key, String value);

    void setLabel(String key, Number value);

    void setLabel(String key, boolean value);
    
    void captureException(Throwable t);
    
    default boolean verbose() {
        return false;
    }
}
