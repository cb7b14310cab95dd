/*
 * Two switches, carried in the Boundary accept message, saying whether device configuration
 * updates and firmware upgrades may be done.
 */
package com.albenex.pss.manager.logic.grid.dto;

public class BoundaryEnabledDeviceOperations {
    public boolean configurationUpdate;
    public boolean firmwareUpgrade;

    public BoundaryEnabledDeviceOperations(boolean configurationUpdate, boolean firmwareUpgrade) {
        this.configurationUpdate = configurationUpdate;
        this.firmwareUpgrade = firmwareUpgrade;
    }

    /**
     * The no-argument form enables both, which is also what a new accept message starts with.
     */
    public BoundaryEnabledDeviceOperations() {
        this(true, true);
    }

    @Override
    public String toString() {
        return "BoundaryEnabledDeviceOperations ["
                + "configurationUpdate=" + configurationUpdate
                + ", firmwareUpgrade=" + firmwareUpgrade
                + "]";
    }
}
