package com.albenex.pss.manager.logic.device;

public enum DeviceRoamingMode {

	/** Full roaming */
	Full,
	/** Offload only, device is isolated */
	OffloadOnlyIsolated,
	/** Offload only, device is incompatible */
	OffloadOnlyIncompatible;

	/**
	 * True for both offload-only modes.
	 */
	public boolean isOffloadOnly() {
		return this != Full;
	}
}
