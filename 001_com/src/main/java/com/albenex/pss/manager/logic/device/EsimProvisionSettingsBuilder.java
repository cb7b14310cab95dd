/*
 * Fills a device configuration change with the settings that start eSIM provisioning: an empty
 * assignment, default BLE settings, wifi kept always on in every power condition, wifi and ping
 * settings from the given profile, and an empty eSIM provisioning section under GSM. It overwrites
 * any existing assignment, BLE and wireless sections but keeps the other pssx settings.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.config.WifiProfileCdto;
import com.albenex.pss.manager.json.WirelessPowerConfiguration;
import com.albenex.pss.manager.json.WirelessPowerPolicies;
import com.albenex.pss.manager.json.WirelessPowerPolicy;
import com.albenex.pss.manager.webserver.api.external_agent.dto.BleSettingsAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceAssignmentConfigurationAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceConfigurationAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.EsimProvisioningConfigAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GsmConfiguration;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssxSettingsAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.WirelessConfigurationAdto;

/**
 * Configuration builder for provisioning eSIM.
 */
public class EsimProvisionSettingsBuilder {
    /**
     * Creates default configuration to trigger eSIM provisioning on the device.
     *
     * @param configurationChanges Configuration changes to apply.
     * @param wifiProfile WiFi profile.
     */
    static void writeEsimProvisioningConfig(DeviceConfigurationAdto configurationChanges,
            WifiProfileCdto wifiProfile) {
        // Replaces any assignment already present in the changes.
        configurationChanges.assignment = new DeviceAssignmentConfigurationAdto();

        // Only pssxSettings is reused if present, so its other fields survive while ble is
        // replaced.
        if (configurationChanges.pssxSettings == null) {
            configurationChanges.pssxSettings = new PssxSettingsAdto();
        }

        configurationChanges.pssxSettings.ble = new BleSettingsAdto();

        // A fresh wireless section discards any earlier wireless changes, including gsm, before
        // this method sets its own.
        configurationChanges.wireless = new WirelessConfigurationAdto();
        configurationChanges.wireless.power = new WirelessPowerConfiguration();
        configurationChanges.wireless.power.wifi = new WirelessPowerPolicies();
        configurationChanges.wireless.power.wifi.chargerPresentDocked = new WirelessPowerPolicy();
        // Wifi is kept always on in all three charger states: docked, charger present and charger
        // not present.
        configurationChanges.wireless.power.wifi.chargerPresentDocked.alwaysOn = true;
        configurationChanges.wireless.power.wifi.chargerPresent = new WirelessPowerPolicy();
        configurationChanges.wireless.power.wifi.chargerPresent.alwaysOn = true;
        configurationChanges.wireless.power.wifi.chargerNotPresent = new WirelessPowerPolicy();
        configurationChanges.wireless.power.wifi.chargerNotPresent.alwaysOn = true;

        // Called after the power policies are set and before gsm is added; it writes wifi and ping
        // settings into the new wireless object.
        WirelessSettingsWriter.createWifiIpPingConfig(configurationChanges.wireless, wifiProfile, null, null, false, null, null);

        configurationChanges.wireless.gsm = new GsmConfiguration();
        // The eSIM provisioning section is left empty; no fields are set on it here.
        configurationChanges.wireless.gsm.eSimProvisioning = new EsimProvisioningConfigAdto();
    }
}
