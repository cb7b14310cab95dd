package com.albenex.pss.manager.logic.dockcontroller;

/**
 * Older single-value state of a dockcontroller; toTempState maps it onto the newer temporary-state
 * model.
 */
public enum DockControllerLegacyState {
	/** The dockcontroller is in a standard ready state */
	CONNECTED,
	/** The dockcontroller is in the process of being configured */
	CONFIGURATION_STARTED,
	/** The dockcontroller has finished being configured recently */
	CONFIGURATION_COMPLETE,
	/** The dockcontroller configuration applying has failed */
	CONFIGURATION_FAILED,
	/** The dockcontroller reported being associated with another agent */
	ASSOCIATED_ELSEWHERE,
	/** The dockcontroller was restarting recently */
	RESTARTING,
	/** The last restart attempt failed in some way */
	RESTART_FAILED,
	/** The dockcontroller is undergoing a firmware upgrade */
	UPGRADING,
	/** The dockcontroller has reported being disconnected */
	DISCONNECTED;

	/**
	 * Ready states are those where the dock can accept a new task, including after a failed
	 * configuration or restart.
	 */
	public boolean isReady() {
		return this == DockControllerLegacyState.CONNECTED
			|| this == DockControllerLegacyState.CONFIGURATION_COMPLETE
			|| this == DockControllerLegacyState.CONFIGURATION_FAILED
			|| this == DockControllerLegacyState.RESTART_FAILED;
	}

	/**
	 * Connected also covers restarting and upgrading docks, which are busy but still reachable.
	 */
	public boolean isConnected() {
		return this.isReady() || this == DockControllerLegacyState.RESTARTING || this == DockControllerLegacyState.UPGRADING;
	}

	public DockControllerTempState toTempState() {
		// CONNECTED, DISCONNECTED and ASSOCIATED_ELSEWHERE have no temporary counterpart and give
		// null.
		switch (this) {
			case CONNECTED:
			case DISCONNECTED:
				return null;
			case CONFIGURATION_STARTED:
				return DockControllerTempState.CONFIGURATION_STARTED;
			case CONFIGURATION_COMPLETE:
				return DockControllerTempState.CONFIGURATION_COMPLETE;
			case CONFIGURATION_FAILED:
				return DockControllerTempState.CONFIGURATION_FAILED;
			case ASSOCIATED_ELSEWHERE:
				return null;
			case RESTARTING:
				return DockControllerTempState.RESTARTING;
			case RESTART_FAILED:
				return DockControllerTempState.RESTART_FAILED;
			case UPGRADING:
				return DockControllerTempState.UPGRADING;
			default:
				// Only reached if a constant is added without a case here.
				throw new Error("Impossible DockController state "+this);
		}
	}
}
