/*
 * Receives the innermost non-switch stream a switch resolves to, possibly null.
 */
package com.albenex.pss.avstream;

public interface AvStreamSwitchListener {
    void targetStreamChanged(AvStream targetStream);
}
