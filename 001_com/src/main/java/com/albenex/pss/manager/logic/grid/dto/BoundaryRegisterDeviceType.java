/*
 * Kind of device named in a Boundary register-device message.
 */
package com.albenex.pss.manager.logic.grid.dto;

public enum BoundaryRegisterDeviceType {
    BWC,

    VEHICLE
}
