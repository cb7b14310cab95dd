package com.albenex.pss.manager.logic.grid.dto;

/**
 * Distributed Message sent from Core to a Boundary Service node to request deregistration of a BWC.
 */
public class BoundaryUnregisterDeviceMsg {

    /** Serial number of the BWC. */
    public String serialNumber;

    /**
     * No-arg constructor, kept for JSON decoding.
     */
    public BoundaryUnregisterDeviceMsg() {
    }

    @Override
    public String toString() {
        return "BoundaryUnregisterDeviceMsg ["
                + "serialNumber=" + serialNumber
                + "]";
    }
}
