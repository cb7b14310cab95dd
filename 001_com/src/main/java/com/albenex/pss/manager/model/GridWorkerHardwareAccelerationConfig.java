package com.albenex.pss.manager.model;

/**
 * Exposes whether the node should use compatible hardware acceleration.
 */
public enum GridWorkerHardwareAccelerationConfig {

	/**
	 * Hardware acceleration is disabled.
	 */
	DISABLED,

	/**
	 * Hardware acceleration is enabled for compatible hardware.
	 */
	ENABLED;
}
