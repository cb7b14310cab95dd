/*
 * Answers capability questions for devices of the V700 profile family. Agent-level capabilities
 * are passed on to BaseAgentDeviceCapabilities, and device-level ones are held in an EnumSet.
 * Among the answers defined in this class, the only ones that vary are ratf, stateCapture and
 * remote recording control, each looked up in that set through hasCapability. Every other answer
 * here is a fixed true or false, the fixed V700 family or a fixed zero bandwidth default.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.json.DeviceCapability;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;

import java.util.EnumSet;

public class V700DeviceCapabilities extends BaseAgentDeviceCapabilities implements DeviceCapabilities, DeviceCapability.Checker {
    
    /**
     * Held by reference as passed in, so later changes to the caller's set change the answers
     * below.
     */
    private final EnumSet<DeviceCapability> deviceCapabilities;
    
    public V700DeviceCapabilities(ExternalAgentCapability[] agentCapabilities, EnumSet<DeviceCapability> deviceCapabilities) {
        super(agentCapabilities);
        this.deviceCapabilities = deviceCapabilities;
    }
    
    @Override
    public boolean willFetchConfig() {
        return true;
    }
    
    @Override
    public boolean willSelfUpgrade() {
        return true;
    }
    
    /**
     * Wi-Fi and LTE are both reported present for every V700 device, whatever the capability sets
     * contain.
     */
    @Override
    public boolean hasWifi() {
        return true;
    }
    
    @Override
    public boolean hasLte() {
        return true;
    }
    
    @Override
    public boolean supportRatf() {
        return hasCapability(DeviceCapability.ratf);
    }

    @Override
    public boolean supportStateCapture() {
        return hasCapability(DeviceCapability.stateCapture); 
    }

    @Override
    public boolean hasCaLegacyWifiDirect() {
        return false;
    }

    @Override
    public boolean hasWifiApMode() {
        return false;
    }
    
    @Override
    public DeviceProfileFamily getFamily() {
        return DeviceProfileFamily.V700;
    }
    
    @Override
    public boolean shouldAutoUpdateProfiles() {
        return false;
    }
    
    @Override
    public long getDefaultMaxDownloadBandwidthBps() {
        return 0;
    }
    
    @Override
    public boolean supportBlePairing() {
        return false;
    }
    
    @Override
    public boolean supportBluetoothPairing() {
        return false;
    }
    
    @Override
    public boolean supportDualRecordLowBitrate() {
        return false;
    }
    
    /**
     * Returns false for every field name, whatever is passed.
     */
    @Override
    public boolean supportsBurninField(String fieldName) {
        return false;
    }
    
    @Override
    public boolean isVehicle() {
        return false;
    }
    
    @Override
    public boolean hasTouchAssign() {
        return false;
    }
    
    @Override
    public boolean hasServiceRequired() {
        return false;
    }
    
    @Override
    public boolean canEsimProvision() {
        return false;
    }
    
    @Override
    public boolean supportsTwoWayAudio() {
        return false;
    }

    @Override
    public boolean supportsParv2() {
        // todo allow this for PAL.0
        return false;
    }
    
    @Override
    public boolean canRemoteControlRecording() {
        return hasCapability(DeviceCapability.rec_ctl);
    }
    
    /**
     * Membership test delegated to DeviceCapability.hasCapability with this device's set;
     * supportRatf, supportStateCapture and canRemoteControlRecording all go through here.
     */
    @Override
    public boolean hasCapability(DeviceCapability cap) {
        return DeviceCapability.hasCapability(deviceCapabilities, cap);
    }
    
}
