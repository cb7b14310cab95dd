/*
 * Marker interface for device-specific config; the concrete class is named in
 * DevAgentDeviceSetupConfig.extraConfigClass.
 */
package com.albenex.devAgent;

public interface DevAgentDeviceCustomConfig {
}
