/*
 * Lets the host handle extra JSON commands for a device, reporting success or failure through a
 * completion callback instead of a return value.
 */
package com.albenex.devAgent;

import com.google.gson.JsonObject;

public interface DevAgentAdditionalCommandHandler {
	public interface AdditionalCommandCompleteCallback {
		void commandComplete(boolean result);
	}
	void handleCommand(DevAgentDevice device, DevAgentDeviceListener deviceListener, JsonObject command, AdditionalCommandCompleteCallback completeCallback);
}
