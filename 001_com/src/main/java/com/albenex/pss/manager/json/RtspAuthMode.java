/*
 * Lists the RTSP authentication modes, with VALID holding only open and digest.
 */
package com.albenex.pss.manager.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public enum RtspAuthMode {
	unknown, unsupported, open, digest;
	
	public static RtspAuthMode[] VALID = { open, digest };

	public static class Adapter implements JsonDeserializer<RtspAuthMode> {
		@Override
		public RtspAuthMode deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			try {
				// valueOf is exact and case-sensitive, so "Digest" or any unlisted name maps to
				// unknown instead of failing the whole parse.
				return RtspAuthMode.valueOf(json.getAsString());
			} catch (IllegalArgumentException e) {
				return RtspAuthMode.unknown;
			}
		}
	}
}
