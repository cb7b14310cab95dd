package com.albenex.pss.manager.logic.dockcontroller;

/**
 * Temporary states a dockcontroller passes through during long-running tasks, each with a timeout in seconds.
 */
public enum DockControllerTempState {
	/** The dockcontroller is in the process of being configured */
	CONFIGURATION_STARTED (20),
	/** The dockcontroller has finished being configured recently */
	CONFIGURATION_COMPLETE (10),
	/** The dockcontroller configuration applying has failed */
	CONFIGURATION_FAILED (10),
	/** The dockcontroller was restarting recently */
	RESTARTING (90),
	/** The last restart attempt failed in some way */
	RESTART_FAILED (10),
	/** The dockcontroller is undergoing a firmware upgrade */
	UPGRADING (1800 / 5);
	
	/**
	 * Seconds a dock may stay in this state before it is treated as expired.
	 */
	private int stateTimeoutSecs;
	
	DockControllerTempState(int timeoutSecs) {
		this.stateTimeoutSecs = timeoutSecs;
	}
	
	public int getStateTimeoutSecs() {
		return stateTimeoutSecs;
	}

}
