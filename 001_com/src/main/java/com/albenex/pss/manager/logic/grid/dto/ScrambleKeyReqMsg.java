package com.albenex.pss.manager.logic.grid.dto;

/**
 * Message to request an encryption key from the grid worker
 */
public class ScrambleKeyReqMsg {
	/**
	 * If set, then a new key will be generated if it does not exist. Else, only a testing operation is performed to see
	 * if a key already exists.
	 */
	public boolean createIfMissing;
}
