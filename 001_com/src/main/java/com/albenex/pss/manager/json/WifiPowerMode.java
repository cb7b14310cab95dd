/*
 * Lists WiFi power modes with display descriptions, printed with hyphens and read from JSON by
 * exact name.
 */
package com.albenex.pss.manager.json;

import com.albenex.pss.util.Described;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public enum WifiPowerMode implements Described {
	/**
	 * unknown and unsupported have no description text.
	 */
	unknown, unsupported, always_on("Always on"), on_when_recording("On when recording"), automatic("Automatic");
	
	private final String desc;
	
	private WifiPowerMode(String desc) { this.desc = desc; }
	/**
	 * Delegates with a null description, which getDescription replaces with the hyphenated name.
	 */
	private WifiPowerMode() { this(null); }

	@Override
	public String toString() { return name().replace('_', '-'); }
	
	@Override
	public String getDescription() { return desc == null ? toString() : desc; }

	public static class Adapter implements JsonDeserializer<WifiPowerMode> {
		@Override
		public WifiPowerMode deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			// Exact underscore names only; anything else maps to unknown.
			try { return WifiPowerMode.valueOf(json.getAsString()); }
			catch (IllegalArgumentException e) { return WifiPowerMode.unknown; }
		}
	}
}
