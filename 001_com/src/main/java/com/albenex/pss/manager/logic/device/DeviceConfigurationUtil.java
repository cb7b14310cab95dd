/*
 * Builds a device configuration change whose only set field is the shareable key made from a given
 * key.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.Key;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceConfigurationAdto;

/**
 * Utility methods for dealing with {@link DeviceConfigurationAdto} objects.
 */
public class DeviceConfigurationUtil {


    public static DeviceConfigurationAdto SetDeviceConfigurationShareableKey(Key key) {
        DeviceConfigurationAdto changes = new DeviceConfigurationAdto();
        changes.shareableKey = Key.toKeyAdto(key, false);
        // Descriptions longer than 40 characters are cut to their first 40; shorter ones pass
        // unchanged.
        if (changes.shareableKey.description.length() > 40) {
            changes.shareableKey.description = changes.shareableKey.description.substring(0, 40);
        }
        return changes;
    }
}
