package com.albenex.pss.manager.logic.grid;

/**
 * Lifecycle and health states a worker reports.
 */
public enum GridWorkerState {
	// Worker running now, but not ready for global scramble key init yet
	STARTING, 
	WRONG_VERSION, 
	NOT_LICENSED, 
	READY, 
	FROZEN,
	// Worker being shut down now
	STOPPING, 
	// Disconnected from master/overseer, attempting to reconnect
	DISCONNECTED, 
	DISABLED,
	// Can't process items
	ERROR,
	// Not running yet
	STANDBY
}
