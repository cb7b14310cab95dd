/*
 * A checked exception built from a message alone; no underlying cause is chained to it.
 */
package com.albenex.pss.manager.logic.dockcontroller.exceptions;

public class VmaCertificateNotFoundException extends Exception {
    private static final long serialVersionUID = -670103318927185179L;

    public VmaCertificateNotFoundException(String errorMessage) {
        super(errorMessage);
    }
}
