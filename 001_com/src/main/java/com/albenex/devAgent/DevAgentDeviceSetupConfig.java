/*
 * Describes a device to DevAgent.createDevice: its type, id, firmware and hardware details, an
 * auth-skip flag, its custom config class and its status handler.
 */
package com.albenex.devAgent;

public class DevAgentDeviceSetupConfig {
	public String deviceType;
	public String did;
	public Class<? extends DevAgentDeviceCustomConfig> extraConfigClass;
	public String firmwareId;
	public String firmwareName;
	public String hardwareRevision;
	public boolean skipAuth;
	public DevAgentCustomStatusHandler customStatusHandler;
}
