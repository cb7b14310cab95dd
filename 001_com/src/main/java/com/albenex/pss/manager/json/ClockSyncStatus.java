package com.albenex.pss.manager.json;

/**
 * API to use for communicating clock sync status from a WB.
 */

public class ClockSyncStatus {
	
	/**
	 * Null until a deserialiser fills it in.
	 */
	private ClockSyncClientState	state;

	protected ClockSyncStatus() {
	}

	public ClockSyncClientState getState() {
		return state;
	}
}
