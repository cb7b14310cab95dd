package com.albenex.pss.manager.logic.grid.dto;

/**
 * Hello message sent by alternates to the active grid instance when they join the grid
 */
public class StandbyHelloMsg {
	/**
	 * string representation of the core version number
	 */
	public String version;
	/**
	 * Active core's ID of the standby, or null if it is new
	 */
	public Long coreId;
	/**
	 * Reported hostname for this standby core
	 */
	public String name;
	/**
	 * True if this alternate connector is pretending to be the primary
	 */
	public boolean primary;
}
