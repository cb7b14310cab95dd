package com.albenex.pss.manager.logic.grid.dto;

/**
 * Distributed Message sent from Core to child core (standby core) to perform
 * housekeeping.
 */
public class CoreKeepAliveMsg {

	/**
	 * Number base passed to the standby core in each keep-alive.
	 */
	public long rvnAllocateNumberBase;

}
