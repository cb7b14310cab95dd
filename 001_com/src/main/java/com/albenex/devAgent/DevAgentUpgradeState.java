/*
 * Firmware upgrade stages a device reports through setUpgradeStatus, along with a percentage.
 */
package com.albenex.devAgent;

public enum DevAgentUpgradeState {
	READY_TO_UPGRADE,
	DOWNLOADING,
	CHECKING,
	WRITING,
	REBOOTING;
}
