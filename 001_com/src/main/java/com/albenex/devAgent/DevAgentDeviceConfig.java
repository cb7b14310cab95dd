/*
 * Mutable holder of a device's full configuration, handed to DevAgentDeviceListener.setFullConfig
 * for the host to apply.
 */
package com.albenex.devAgent;

import com.google.gson.JsonObject;

public class DevAgentDeviceConfig {
	public String name;
	public String configOpaque;
	public String assignmentOpaque;
	public boolean touchAssign;
	public DevAgentDeviceCustomConfig customConfig;
	public String shareableKeyPublicOpaque;
	public JsonObject blePairings;
}
