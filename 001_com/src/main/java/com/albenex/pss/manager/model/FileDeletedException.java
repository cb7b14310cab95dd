/*
 * Checked exception with no message or cause; callers must declare or catch it.
 */
package com.albenex.pss.manager.model;

public class FileDeletedException extends Exception {

    private static final long serialVersionUID = 1L;

    public FileDeletedException() {
    }
}
