/*
 * Declares device configuration, credential and lifecycle operations; every method takes no
 * arguments and returns void, so callers pass nothing in and get nothing back.
 */
package com.albenex.pss.manager.logic.clearance.service;

public interface DeviceService {

    public void negotiateDeviceConfiguration();

    public void commitDeviceConfiguration();

    public void rejectDeviceConfiguration();

    public void getDeviceCredentials();

    public void failDeviceCredentials();

    public void createDevice();

    public void getDevice();

    public void patchDevice();

    public void updateDevice();

    public void getDeviceById();

    public void canManageDevice();

    public void activateDevice();

    public void deactivateDevice();

}
