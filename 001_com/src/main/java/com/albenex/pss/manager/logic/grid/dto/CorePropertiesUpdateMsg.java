package com.albenex.pss.manager.logic.grid.dto;

/**
 * Distributed Message sent from Core to slave core (standby core) Informing
 * of an updated properties of that core
 */
public class CorePropertiesUpdateMsg {
    /**
     * Whether the receiving core is now primary.
     */
    public boolean primary;
}
