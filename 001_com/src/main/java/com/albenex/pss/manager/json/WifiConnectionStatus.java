/*
 * Lists WiFi connection states and reads them from JSON. Any unknown name becomes unknown.
 * toString(ssid) appends the network name to the states that involve one.
 */
package com.albenex.pss.manager.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public enum WifiConnectionStatus {
	unknown, disabled, disconnected, connecting, failed, connected, disconnecting;

	public static class Adapter implements JsonDeserializer<WifiConnectionStatus> {
		@Override
		public WifiConnectionStatus deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			// Exact, case-sensitive names only; anything else becomes unknown.
			try { return WifiConnectionStatus.valueOf(json.getAsString()); }
			catch (IllegalArgumentException e) { return WifiConnectionStatus.unknown; }
		}
	}
	
	public boolean isConnected() {
		return this == WifiConnectionStatus.connected;
	}

	public boolean isDisabled() {
		return this == WifiConnectionStatus.disabled;
	}
	
	public String toString(WifiSSID ssid) {
		// A null ssid, or a state such as disabled or unknown, falls through to the plain constant
		// name.
		if (ssid != null)
			switch (this) {
			case connecting:
			case connected:
				// For example, connected with an SSID gives "connected to " followed by the SSID's
				// string form.
				return this + " to " + ssid;
			case failed:
				return this + " to connect to " + ssid;
			case disconnecting:
				return this + " from " + ssid;
			default:
				break;
			}
		return toString();
	}
}
