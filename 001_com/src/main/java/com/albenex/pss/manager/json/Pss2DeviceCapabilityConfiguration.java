/*
 * Holds one device capability with an on/off flag, a fixed array of defaults, and a merge that
 * overlays changes on an existing array. merge copies the original array, walks it slot by slot,
 * and swaps in a modification only when its capability matches and its flag differs. The null or
 * non-null result tells the caller whether anything changed. Adapter writes each entry to JSON as
 * an object with cap and enabled members.
 */
package com.albenex.pss.manager.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class Pss2DeviceCapabilityConfiguration {

	/**
	 * Four capabilities, each enabled.
	 */
	public static final Pss2DeviceCapabilityConfiguration[] FIXED_DEFAULTS = {
		new Pss2DeviceCapabilityConfiguration(DeviceCapability.idle_suspend, true),
		new Pss2DeviceCapabilityConfiguration(DeviceCapability.at_base_warning, true),
		new Pss2DeviceCapabilityConfiguration(DeviceCapability.mp4, true),
		new Pss2DeviceCapabilityConfiguration(DeviceCapability.recontain_to_mp4, true)
		};

	private DeviceCapability cap;
	private boolean enabled;
	
	protected Pss2DeviceCapabilityConfiguration() { }
	
	public Pss2DeviceCapabilityConfiguration(DeviceCapability cap, boolean enabled) {
		this.cap = cap;
		this.enabled = enabled;
	}

	public DeviceCapability getCap() {
		return cap;
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * If any of the capabilities in orig are enabled differently in modifications then a copy of orig with those
	 * entries replaced is returned; otherwise null is returned.
	 */
	public static Pss2DeviceCapabilityConfiguration[] merge(
			Pss2DeviceCapabilityConfiguration[] orig,
			Pss2DeviceCapabilityConfiguration[] modifications) {
		
		// Array clone is shallow, so orig itself is never altered; unchanged slots still share
		// their entry objects with it.
		Pss2DeviceCapabilityConfiguration[] merged = orig.clone();
		int remaining = modifications.length;
		boolean modified = false;
		
		outer:
		for (int i = 0; i < merged.length && remaining > 0; ++i)
			for (Pss2DeviceCapabilityConfiguration modification : modifications)
				if (merged[i].cap == modification.getCap()) {
					if (merged[i].enabled != modification.isEnabled()) {
						merged[i] = modification;
						modified = true;
					}
					// remaining counts down once per matched slot, so the outer loop stops early
					// once it reaches zero. Example: orig [idle_suspend=true, mp4=true] with
					// modifications [mp4=false] gives no match at slot 0; slot 1 matches, differs
					// and is replaced, and remaining becomes 0.
					--remaining;
					continue outer;
				}
		
		// Null also results when modifications is empty or no capability matched.
		return modified ? merged : null;
	}
	
	public static class Adapter implements JsonSerializer<Pss2DeviceCapabilityConfiguration> {
		@Override
		public JsonElement serialize(Pss2DeviceCapabilityConfiguration src, Type typeOfSrc, JsonSerializationContext context) {
			JsonObject o = new JsonObject();
			o.add("cap", context.serialize(src.cap));
			o.add("enabled", context.serialize(src.enabled));
			return o;
		}
	}
}
