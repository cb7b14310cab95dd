/*
 * Lists WiFi operating modes, printed with hyphens and read from JSON by exact name.
 */
package com.albenex.pss.manager.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public enum WifiMode {
	unknown, unsupported, infrastructure, ad_hoc, access_point;

	/**
	 * Only infrastructure and ad_hoc are valid; access_point is excluded.
	 */
	public static WifiMode[] VALID = { infrastructure, ad_hoc };
	
	@Override
	public String toString() { return name().replace('_', '-'); }

	public static class Adapter implements JsonDeserializer<WifiMode> {
		@Override
		public WifiMode deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			// Reads underscore names only; a hyphenated or mis-cased name maps to unknown.
			try { return WifiMode.valueOf(json.getAsString()); }
			catch (IllegalArgumentException e) { return WifiMode.unknown; }
		}
	}
}
