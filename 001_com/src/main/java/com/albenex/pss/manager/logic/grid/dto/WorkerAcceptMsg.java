package com.albenex.pss.manager.logic.grid.dto;

import java.util.List;

/**
 * Message sent in response to a worker joining the grid (WorkerHelloMsg).
 * If success = false, the worker should forget the core and go looking for the main grid.
 * Otherwise will contain the details of the config for the grid worker instance to run.
 */
public class WorkerAcceptMsg {
	/**
	 * Whether the worker was accepted by the core
	 */
	public boolean success;

	/**
	 * Configuration use by the grid worker for general connectivity
	 */
	public WorkerConfig config;

	/**
	 * Worker must change its behaviour to match the given config. If null, keep doing what you're already doing.
	 */
	public WorkerBehaviourConfig behaviour;

	/**
	 * The worker's licensing status at the core
	 */
	public WorkerLicenceState licence;

	/**
	 * Base value for allocating replicatable version numbers
	 */
	public long rvnAllocateNumberBase;

	/**
	 * Address or addresses to connect to the core
	 */
	public List<String> coreConnectAddresses;

	/**
	 * WS address of the active core
	 */
	public String activeWsAddress;

	/**
	 * Only config, behaviour, success and activeWsAddress are printed; licence,
	 * rvnAllocateNumberBase and coreConnectAddresses are left out. Config output masks its auth
	 * header through WorkerConfig.toString.
	 */
	@Override
	public String toString() {
		return "WorkerAcceptMsg [config=" + config + ", behaviour=" + behaviour + ", success=" + success + ", activeWsAddress="
				+ activeWsAddress + "]";
	}
}
