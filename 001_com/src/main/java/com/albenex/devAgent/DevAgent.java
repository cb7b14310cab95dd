/*
 * Declares the agent's lifecycle (configure, start, stop), device creation and registration,
 * firmware image reads, clock discrepancy measurement and touch-assign sending, with the clock
 * result delivered to a listener.
 */
package com.albenex.devAgent;

public interface DevAgent {
	void configure(DevAgentConfig config);
	void start();
	void stop();
	DevAgentDevice createDevice(DevAgentDeviceSetupConfig config, DevAgentDeviceListener deviceListener);
	void addDevice(DevAgentDevice device);
	void removeDevice(DevAgentDevice device);
	InputStreamWithLength readFirmwareImage(String did, String token);
	void measureClockDiscrepancy(DevAgentClockDiscrepancyListener listener);
	void sendTouchAssign(String did, String blob);	
}
