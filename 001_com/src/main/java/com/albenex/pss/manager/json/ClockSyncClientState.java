/*
 * Enumerates a client's clock-sync states, with a Gson deserializer that reads the state from a
 * JSON string.
 */
package com.albenex.pss.manager.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public enum ClockSyncClientState {
	unknown,
	disabled,
	unsynchronised,
	synchronised;
	
	
    /**
     * Unrecognised values become unknown.
     */
    public static class Adapter implements JsonDeserializer<ClockSyncClientState> {
        public ClockSyncClientState deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
            try {
                // Only exact, case-sensitive constant names match; e.g. "Synchronised" throws
                // IllegalArgumentException and becomes unknown.
                return valueOf(json.getAsString());
            } catch(IllegalArgumentException e) {
                return unknown;
            }
        }
    }
}
