package com.albenex.pss.manager.logic.grid.dto;

/**
 * Response from core about the status of the current connection to the grid worker
 */
public class VerifyWorkerResponseMsg {
	/**
	 * The ID of the core that the Worker is connected to. Null if this worker is not associated with a core at all.
	 */
	public Long coreId;

	/**
	 * If set, then this worker should continue processing work as usual. Else, it should disconnect from the core.
	 */
	public boolean gridWorkersAllowed;
}
