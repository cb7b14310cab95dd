/*
 * Capabilities for generic agent devices. BLE pairing support comes from the agent's registered
 * capabilities, kept by the base class. Wi-Fi, LTE, family, default bandwidth and vehicle status
 * are all delegated to a DisconnectedDeviceCapabilities built from the audit device type.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;

public class GenericAgentDeviceCapabilities extends BaseAgentDeviceCapabilities {

    /**
     * Built once in the constructor from deviceType and used for every hardware-related answer.
     */
    private DisconnectedDeviceCapabilities defaultCaps;

    public GenericAgentDeviceCapabilities(AuditDeviceType deviceType, ExternalAgentCapability[] agentCapabilities) {
        super(agentCapabilities);

        this.defaultCaps = new DisconnectedDeviceCapabilities(deviceType);
    }

    @Override
    public boolean supportBlePairing() {
        // Depends only on the ble_pairing_db capability, not on the device type.
        return isCapabilityRegistered(ExternalAgentCapability.ble_pairing_db);
    }

    @Override
    public boolean hasWifi() {
        return defaultCaps.hasWifi();
    }

    @Override
    public boolean hasLte() {
        return defaultCaps.hasLte();
    }

    @Override
    public DeviceProfileFamily getFamily() {
        return defaultCaps.getFamily();
    }

    @Override
    public long getDefaultMaxDownloadBandwidthBps() {
        return defaultCaps.getDefaultMaxDownloadBandwidthBps();
    }

    @Override
    public boolean isVehicle() {
        return defaultCaps.isVehicle();
    }

}
