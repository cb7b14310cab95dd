/*
 * Lists WiFi key types, printed with hyphens and read from JSON by exact name.
 */
package com.albenex.pss.manager.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public enum WifiKeyType {
	unknown, none, unsupported, wep_40, wep_104, passphrase;

	@Override
	public String toString() { return name().replace('_', '-'); }

	public static class Adapter implements JsonDeserializer<WifiKeyType> {
		@Override
		public WifiKeyType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			// Parsing uses the underscore names, so the hyphenated toString form "wep-40" would
			// map to unknown.
			try { return WifiKeyType.valueOf(json.getAsString()); }
			catch (IllegalArgumentException e) { return WifiKeyType.unknown; }
		}
	}
}
