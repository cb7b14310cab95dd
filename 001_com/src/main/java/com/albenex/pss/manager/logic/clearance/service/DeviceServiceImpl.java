/*
 * Implements DeviceService on ClearanceServiceBase, keeping the ClearanceHttpClient from the
 * constructor in the inherited field. Each of the thirteen operations throws an
 * IllegalStateException on every call, before any request is made. The exception is unchecked, so
 * it propagates to callers without appearing in any signature.
 */
package com.albenex.pss.manager.logic.clearance.service;

import com.albenex.pss.manager.logic.clearance.ClearanceHttpClient;

public class DeviceServiceImpl extends ClearanceServiceBase implements DeviceService {

    /**
     * Passes the client to the package-private base constructor; the reference is stored as given,
     * with no null check.
     */
    public DeviceServiceImpl(ClearanceHttpClient client) {
        super(client);
    }

    /**
     * The configuration, credential and activation methods below follow the same single-throw
     * pattern. A body written for any of them would use the inherited client field.
     */
    @Override
    public void negotiateDeviceConfiguration() {
        throw new IllegalStateException("Not yet implemented");
    }

    @Override
    public void commitDeviceConfiguration() {
        throw new IllegalStateException("Not yet implemented");
    }

    @Override
    public void rejectDeviceConfiguration() {
        throw new IllegalStateException("Not yet implemented");
    }

    @Override
    public void getDeviceCredentials() {
        throw new IllegalStateException("Not yet implemented");
    }

    @Override
    public void failDeviceCredentials() {
        throw new IllegalStateException("Not yet implemented");
    }

    @Override
    public void createDevice() {
        throw new IllegalStateException("Not yet implemented");
    }

    @Override
    public void getDevice() {
        throw new IllegalStateException("Not yet implemented");
    }

    @Override
    public void patchDevice() {
        throw new IllegalStateException("Not yet implemented");
    }

    @Override
    public void updateDevice() {
        throw new IllegalStateException("Not yet implemented");
    }

    @Override
    public void getDeviceById() {
        throw new IllegalStateException("Not yet implemented");
    }

    @Override
    public void canManageDevice() {
        throw new IllegalStateException("Not yet implemented");
    }

    @Override
    public void activateDevice() {
        throw new IllegalStateException("Not yet implemented");
    }

    @Override
    public void deactivateDevice() {
        throw new IllegalStateException("Not yet implemented");
    }

}
