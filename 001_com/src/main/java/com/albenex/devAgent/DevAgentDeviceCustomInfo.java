/*
 * Marker interface for device-specific info passed to DevAgentDevice.setConfigInfo.
 */
package com.albenex.devAgent;

public interface DevAgentDeviceCustomInfo {
}
