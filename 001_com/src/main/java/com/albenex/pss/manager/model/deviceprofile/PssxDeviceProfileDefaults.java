/*
 * Supplies a default Bluetooth device-name regex for each radio type, looked up through
 * defaultRegexFor.
 */
package com.albenex.pss.manager.model.deviceprofile;

import com.albenex.pss.manager.model.DeviceBluetoothRadioType;
import com.albenex.pss.util.GsonObjectWithAdvancedSerialization;

import java.util.Map;

public class PssxDeviceProfileDefaults implements GsonObjectWithAdvancedSerialization {

    /**
     * Map.of builds an immutable map, so callers cannot change entries in place.
     */
    public Map<DeviceBluetoothRadioType, String> radioFilterNameRegex = Map.of(
            DeviceBluetoothRadioType.NONE, "",
            DeviceBluetoothRadioType.TETRA, "^(MTP|MXP).*$",
            DeviceBluetoothRadioType.MOTOTRBO, "^[Motorola|Trbo].*$",
            DeviceBluetoothRadioType.APX, "^[APX|MOT-].*$");

    public static String defaultRegexFor(DeviceBluetoothRadioType type) {
        // Builds a fresh instance on each call and returns the empty string for types that have no
        // entry.
        return new PssxDeviceProfileDefaults().radioFilterNameRegex.getOrDefault(type, "");
    }
}
