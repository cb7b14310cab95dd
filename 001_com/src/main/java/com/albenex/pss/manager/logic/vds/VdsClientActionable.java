package com.albenex.pss.manager.logic.vds;

/**
 * Helper Classes for the VDSCvmConnector class to make the methods a bit easier to read.
 */
@FunctionalInterface
public interface VdsClientActionable {
    /**
     * Called with the event being handled.
     */
    void action(VdsClientEvent event);
}
