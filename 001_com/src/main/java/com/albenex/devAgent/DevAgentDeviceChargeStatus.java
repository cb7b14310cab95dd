/*
 * Charge states a device can report through setChargeStatus.
 */
package com.albenex.devAgent;

public enum DevAgentDeviceChargeStatus {
	UNKNOWN,
	CHARGING,
	CHARGED;
}
