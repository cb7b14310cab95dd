/*
 * Serializable event described by a type string, a replace-previous test and a minimum spacing in
 * milliseconds.
 */
package com.albenex.pss.manager.clientserver;

import java.io.Serializable;

public interface ServiceEvent extends Serializable {
    String getType();
    boolean canReplace(ServiceEvent previousEvent);
    int minimumSpacingMillis();
}
