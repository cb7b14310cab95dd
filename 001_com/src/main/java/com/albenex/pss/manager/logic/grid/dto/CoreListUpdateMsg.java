package com.albenex.pss.manager.logic.grid.dto;

import java.util.List;

/**
 * Distributed Message sent from Core to slave core (standby core) Informing
 * it of an updated list of other cores in the system
 */
public class CoreListUpdateMsg {

	/**
	 * Full list of other core addresses; it replaces the previous list.
	 */
	public List<String> wsAddresses;
}
