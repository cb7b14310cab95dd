package com.albenex.pss.manager.logic.grid.dto;

/**
 * Sent to/from worker to indicate that it has been (un)paused
 */
public class WorkerStatusMsg {
	/**
	 * No-argument constructor for deserialisation; frozen defaults to false.
	 */
	public WorkerStatusMsg() {}

	/**
	 * If set, the worker should stop performing ALL jobs.
	 */
	public boolean frozen;

	/**
	 * Sets whether the worker is frozen.
	 */
	public WorkerStatusMsg(boolean frozen) {
		this.frozen = frozen;
	}
}
