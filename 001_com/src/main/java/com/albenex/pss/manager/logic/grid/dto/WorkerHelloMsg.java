package com.albenex.pss.manager.logic.grid.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Initial hello and identification message from grid workers when connecting to the master core
 */
public class WorkerHelloMsg {
	/**
	 * string representation of the core version number
	 */
	public String version;

	/**
	 * Worker ID field to be (re)used by core. If null, worker is always new
	 */
	public Long workerId;

	/**
	 * PSS core worker should prefer to connect to to build its main connection
	 */
	@SerializedName("masterWsAddress")
	public String coreWsAddress;

	/**
	 * Behaviour config the worker is currently running with, if any
	 */
	public WorkerBehaviourConfig existingBehaviour;

	/**
	 * Reported hostname for this worker, for display purposes
	 */
	public String hostname;

	/**
	 * Detected number of CPU cores, to display in core UI
	 */
	public int coreCount;

	/**
	 * Prints every field; existingBehaviour uses WorkerBehaviourConfig.toString.
	 */
	@Override
	public String toString() {
		return "WorkerHelloMsg [version=" + version + ", workerId=" + workerId + ", hostname=" + hostname + ", existingBehaviour="
				+ existingBehaviour + ", coreCount=" + coreCount + ", coreWsAddress=" + coreWsAddress + "]";
	}
}
