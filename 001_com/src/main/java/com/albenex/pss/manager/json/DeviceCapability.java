/*
 * Lists device capabilities, each tagged with a human-readable description. Static helpers convert
 * between arrays, names and EnumSets, and a Gson deserializer reads capabilities from JSON.
 * toString gives the description while name gives the constant identifier, so the two text forms
 * differ.
 */
package com.albenex.pss.manager.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.EnumSet;

/**
 * List of capabilities 
 *
 */
public enum DeviceCapability {
	unknown("Unknown"),
    mp2("MPEG audio layer II"),
    idle_suspend("Use low power mode when idle"),
    at_base_warning("Sound alarm & power off if disconnected when not assigned"),
    vinput_internal_sensor("Internal video sensor"),
    vinput_external_camera("External video camera"),
    prerecord("Pre-recording"),
    fps_30("30 fps"),
    no_video_key("No video key"),
    vstd_656p("656p capture"),
    vstd_1056x720("1056x720 capture"),
    recontain_to_mp4("Recontain to MP4 on download"),
    mp4("Record in MP4 format"),
    wifi("Has wifi interface"),    
    wifi_power_mode_automatic("Support wifi automatic power management"),
    gamma_table("Configurable gamma correction"), 
    gestures_vb300("Configurable gestures for VB-300 style button layout"),
    ulaw("G.711 uLaw audio"),
    wireless_power_policy_manual("Manual wireless power policy"),
    burn_track("burn_track"),
    prerecord_manual("Manual pre-record control"),
    wss("WebSocket streaming"),
    ratf("RATF requests"),
    stateCapture("State Capture requests"),
    checkout("Can checkout"),
    rec_ctl("Can remote control recording"),
    ;
    
    private final String description;

	DeviceCapability(String description) {
        this.description = description;
    }

    /**
     * Returns the description, not the name; e.g. fps_30 prints as "30 fps".
     */
    @Override
    public String toString() {
        return this.description;
    }

    /**
     * Uses each element's toString, so the output lists descriptions, e.g. "[30 fps,
     * Pre-recording]".
     */
    public static String toString(DeviceCapability[] capabilities) {
    	return Arrays.toString(capabilities);
    }
	
    /**
     * Implemented by anything that can answer whether it supports a given capability.
     */
    public interface Checker {
    	boolean hasCapability(DeviceCapability capability);
    }

    public static boolean hasCapability(EnumSet<DeviceCapability> capabilities, DeviceCapability capability) {
        // A null set is treated as having no capabilities.
        return capabilities != null && capabilities.contains(capability);
    }
    
    public static String[] names(DeviceCapability[] caps) {
    	String [] names;
    	
    	// A null array gives null; otherwise each element maps to its constant name, e.g. fps_30
    	// stays "fps_30".
    	if (caps == null)
    		return null;
    	
    	names = new String[caps.length];
    	for (int i = 0; i < caps.length; i++)
    		names[i] = caps[i].name();
    	
    	return names;
    }

	public static EnumSet<DeviceCapability> toEnumSet(DeviceCapability[] capabilitiesArray) {
		if( capabilitiesArray == null)
			return null;
		
		// EnumSet.copyOf rejects an empty plain collection because it cannot infer the enum type,
		// so the empty case builds the set explicitly.
		if( capabilitiesArray.length == 0)
			return EnumSet.noneOf(DeviceCapability.class);
		
		return EnumSet.copyOf(Arrays.asList(capabilitiesArray));
	}
	
    /**
     * Unrecognised values become unknown.
     */
    public static class Adapter implements JsonDeserializer<DeviceCapability> {
        public DeviceCapability deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
            try {
                // The JSON must carry the constant name, not the description: "30 fps" becomes
                // unknown, while "fps_30" maps to fps_30.
                return valueOf(json.getAsString());
            } catch(IllegalArgumentException e) {
                return unknown;
            }
        }
    }
}
