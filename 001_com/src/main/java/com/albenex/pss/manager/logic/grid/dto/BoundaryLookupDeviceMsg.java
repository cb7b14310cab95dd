package com.albenex.pss.manager.logic.grid.dto;

/**
 * Distributed Message sent from Core to a Boundary Service node to register a BWC for management.
 */
public class BoundaryLookupDeviceMsg {

    /** Serial number of the device. */
    public String serialNumber;

    /**
     * No-arg constructor, kept for JSON decoding.
     */
    public BoundaryLookupDeviceMsg() {
    }

    @Override
    public String toString() {
        return "BoundaryLookupDeviceMsg [serialNumber=" + serialNumber + "]";
    }
}
