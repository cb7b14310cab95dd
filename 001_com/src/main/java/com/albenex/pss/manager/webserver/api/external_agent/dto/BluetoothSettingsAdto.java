/*
 * Holds Bluetooth settings: raw pairings JSON, radio type and filter, and the emergency-button
 * recording option as a string.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.model.DeviceBluetoothRadioFilter;
import com.google.gson.JsonObject;

public class BluetoothSettingsAdto {
	public JsonObject pairings;
	public String radio_type;
	public DeviceBluetoothRadioFilter radio_filter;
	public String activate_emergency_button_recording;
}
