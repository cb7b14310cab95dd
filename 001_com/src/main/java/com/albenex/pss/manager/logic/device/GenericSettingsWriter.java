/*
 * Copies BLE pairing JSON from an assignment pairing record into a device configuration's generic
 * settings.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.config.AssignDevicePairingInfoCdto;
import com.albenex.pss.manager.metadata.ConfigGsonBuilder;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceConfigurationAdto;
import com.albenex.devAgent.impl.dto.GenericSettingsAdto;
import com.albenex.pss.util.StringUtil;
import com.google.gson.JsonObject;

public class GenericSettingsWriter {

    public static void writeGenericSettings(DeviceConfigurationAdto config, AssignDevicePairingInfoCdto pairing) {
        // When pairing is null or has no BLE pairings, config.genericSettings is left unchanged
        // rather than replaced with an empty object.
        if (pairing == null || StringUtil.isEmpty(pairing.blePairings)) {
            return;
        }

        config.genericSettings = new GenericSettingsAdto();

        if (pairing != null) {
            String peripheralConfig = pairing.blePairings;
            if (StringUtil.isNotEmpty(peripheralConfig)) {
                // The pairing text is parsed as JSON, so malformed text raises a Gson parse
                // exception to the caller.
                config.genericSettings.blePairings = ConfigGsonBuilder.createSimpleGson().fromJson(peripheralConfig, JsonObject.class);
            }
        }
    }

}
