/*
 * Answers capability questions for a device from its audit device type alone, mostly by switching
 * on the type's profile family; setDeviceType can replace the type later, and every answer follows
 * the new type.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.model.DeviceProfileFamily;

public class DisconnectedDeviceCapabilities implements DeviceCapabilities {
    private AuditDeviceType deviceType;

    public DisconnectedDeviceCapabilities(AuditDeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public void setDeviceType(AuditDeviceType deviceType) {
        this.deviceType = deviceType;
    }

    @Override
    public boolean hasWifi() {
        switch (this.deviceType.getDeviceFamily()) {
            case VB:
                // Within the VB family, only VB_100_200 lacks wifi.
                return (this.deviceType != AuditDeviceType.VB_100_200);
            case VT:
            case VB_400:
            case V500:
                // The VT, VB_400 and V500 families all have wifi except the VB_400N type.
                return (this.deviceType != AuditDeviceType.VB_400N);
            default:
                return false;
        }
    }

    @Override
    public boolean hasLte() {
        switch (this.deviceType.getDeviceFamily()) {
            case V500:
            case V700:
                return true;
        }
        return false;
    }

    @Override
    public boolean willSelfUpgrade() {
        switch (this.deviceType.getDeviceFamily()) {
            case M500:
            case V700:
                return true;
        }
        return false;
    }

    @Override
    public DeviceProfileFamily getFamily() {
        return deviceType.getDeviceFamily();
    }

    @Override
    public boolean isVehicle() {
        // Switches on the exact device type rather than its family, unlike the other checks.
        switch (deviceType) {
            case M500:
            case M500E:
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean hasTouchAssign() {
        // The switch has no default, so every family not listed, including any added later, falls
        // through to true.
        switch (deviceType.getDeviceFamily()) {
            case M500:
            case M500E:
            case V700:
                return false;
        }

        return true;
    }

    @Override
    public boolean hasServiceRequired() {
        // Same family list as hasTouchAssign, with the same fall-through to true for all other
        // families.
        switch (deviceType.getDeviceFamily()) {
            case M500:
            case M500E:
            case V700:
                return false;
        }

        return true;
    }

    @Override
    public boolean hasAutoUpgrade() {
        // Only the M500E family is excluded.
        return deviceType.getDeviceFamily() != DeviceProfileFamily.M500E;
    }

}
