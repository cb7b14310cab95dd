/*
 * Answers capability queries from what a device reports about its hardware and firmware. The
 * hardware revision selects the device type, and through it the profile family. The firmware's
 * wireless, AV and BLE capability blocks back the individual feature checks. A missing firmware
 * block, or a missing sub-block, makes every feature check that depends on it answer false.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssAvCapabilitiesAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssBleCapabilitiesAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssFirmwareAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssHardwareAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssWirelessCapabilitiesAdto;

import java.util.Objects;

public class Pss4DeviceCapabilities extends BaseAgentDeviceCapabilities implements DeviceCapabilities {

    private final AuditDeviceType deviceType;

    private final PssWirelessCapabilitiesAdto wirelessCaps;
    private final PssAvCapabilitiesAdto avCaps;
    private final PssBleCapabilitiesAdto bleCaps;

    public Pss4DeviceCapabilities(PssHardwareAdto hardware, PssFirmwareAdto firmware, ExternalAgentCapability[] agentCapabilities) {
        super(agentCapabilities);
        // A missing hardware block passes a null revision. getFamily later calls getDeviceFamily
        // on whatever fromHwRev returns, so it relies on that result being non-null.
        this.deviceType = AuditDeviceType.fromHwRev(hardware == null ? null : hardware.hardwareRevision, null);
        this.wirelessCaps = firmware == null ? null : firmware.wirelessCaps;
        this.avCaps = firmware == null ? null : firmware.avCaps;
        this.bleCaps = firmware == null ? null : firmware.bleCaps;
    }

    @Override
    public boolean hasWifi() {
        // A GSM-capable device counts as having Wi-Fi even when its wifi flag is false. For
        // example, wifi=false with gsm=true gives true. Objects.equals answers false rather than
        // throwing if the wifi flag is null.
        return (wirelessCaps != null && (Objects.equals(wirelessCaps.wifi, true) || wirelessCaps.gsm));
    }

    @Override
    public boolean hasLte() {
        // This and the following wireless checks each read a single flag from the wireless block
        // and answer false when that block is absent.
        return wirelessCaps != null && wirelessCaps.gsm;
    }

    @Override
    public boolean canEsimProvision() {
        return wirelessCaps != null && wirelessCaps.eSimProvisioning;
    }

    @Override
    public boolean supportsTwoWayAudio() {
        return wirelessCaps != null && wirelessCaps.wss2WayAudio;
    }

    @Override
    public boolean supportsTwoWayAudioAcousticEchoCancellation() {
        return wirelessCaps != null && wirelessCaps.wss2WayAudioAEC;
    }

    @Override
    public boolean hasCaLegacyWifiDirect() {
        return wirelessCaps != null && wirelessCaps.caConnModeLegacyWifiDirect;
    }

    @Override
    public boolean hasWifiApMode() {
        return wirelessCaps != null && wirelessCaps.wifiApMode;
    }

    @Override
    public DeviceProfileFamily getFamily() {
        // The family comes from the hardware revision, not from any firmware capability.
        return deviceType.getDeviceFamily();
    }

    @Override
    public boolean shouldAutoUpdateProfiles() {
        return true;
    }

    @Override
    public boolean supportBlePairing() {
        // BLE pairing support comes from the wireless block's ble flag, not from the separate BLE
        // capability block used by supportsParv2.
        return wirelessCaps != null && wirelessCaps.ble;
    }

    @Override
    public boolean supportBluetoothPairing() {
        return wirelessCaps != null && wirelessCaps.bluetooth;
    }

    @Override
    public boolean supportDualRecordLowBitrate() {
        return avCaps != null && avCaps.dualRecordLowBitrate;
    }

    @Override
    public boolean supportsBurninField(String field) {
        // Delegates the decision for each burn-in field name to the AV block, and answers false
        // for every field when that block is absent.
        return avCaps != null && avCaps.supportsBurninField(field);
    }

    @Override
    public boolean supportsParv2() {
        return bleCaps != null && bleCaps.supportsParv2;
    }

}
