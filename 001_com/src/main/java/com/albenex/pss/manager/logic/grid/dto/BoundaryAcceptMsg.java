package com.albenex.pss.manager.logic.grid.dto;

import com.albenex.pss.manager.model.vds.VdsStatus;
import com.albenex.pss.manager.rfid.adto.RfidReaderConfigAdto;

/**
 * Distributed Message sent from Grid Core to a Boundary Service node to accept parameters.
 */
public class BoundaryAcceptMsg extends WorkerAcceptMsg {
    /** Boundary Service config */
    public String vehicleAdminPasswordHash;

    /** Boundary Service config; what operations can be done to devices */
    public BoundaryEnabledDeviceOperations enabledDeviceOperations = new BoundaryEnabledDeviceOperations();

    /** Boundary Service config; state of VDS servers */
    public VdsStatus vdsStatus;

    /** Boundary Service config; isolate this Service from the Core */
    public Boolean isIsolated;

    /** Boundary Service config; RFID configuration, reader addresses etc */
    public RfidReaderConfigAdto rfidConfig;

    /** Boundary Service config; Installation key for MA3 reduced-keyset export */
    public String parGroupKey;

    /**
     * No-arg constructor, kept for JSON decoding.
     */
    public BoundaryAcceptMsg() {
    }

    @Override
    public String toString() {
        // The password hash is logged only as present or none. parGroupKey is logged the same
        // way.
        return "BoundaryAcceptMsg ["
                + "config=" + config
                + ", behaviour=" + behaviour
                + ", success=" + success
                + ", activeWsAddress=" + activeWsAddress
                + ", vehicleAdminPasswordHash="  + (vehicleAdminPasswordHash != null ? "present" : "none")
                + ", enabledDeviceOperations=" + enabledDeviceOperations
                + ", vdsStatus=" + vdsStatus
                + ", isIsolated=" + isIsolated
                + ", rfidConfig=" + rfidConfig
                + ", parGroupKey=" + (parGroupKey != null ? "present" : "none")
                + "]";
    }
}
