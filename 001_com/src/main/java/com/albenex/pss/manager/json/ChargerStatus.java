/*
 * Enumerates the charger states read from JSON, with a Gson deserializer that maps the wire text
 * onto these constants and falls back to unknown.
 */
package com.albenex.pss.manager.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public enum ChargerStatus {

	unknown,
	discharging,
	disabled,
	precharge,
	done,	
	charge,
	fault_sleep,
	half,
	fault,
	not_charging,

	;
	
	
    /**
     * Values like "fault/sleep" aren't valid Java identifiers, so '/' is mapped to '_'.
     * Unrecognised values become unknown.
     */
    public static class Adapter implements JsonDeserializer<ChargerStatus> {
        public ChargerStatus deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
            try {
                // valueOf matches constant names exactly and case-sensitively, so "Done" ends in
                // the catch and yields unknown.
                return valueOf(json.getAsString().replace('/', '_'));
            } catch(IllegalArgumentException e) {
                return unknown;
            }
        }
    }
}
