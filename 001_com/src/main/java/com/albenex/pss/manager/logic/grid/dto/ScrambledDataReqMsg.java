package com.albenex.pss.manager.logic.grid.dto;

/**
 * Message sent to request scrambled data from the grid workers
 */
public class ScrambledDataReqMsg extends IndexedRequestMsg {
	/**
	 * The encrypted data to process
	 */
	public byte[] data;
	/**
	 * The key id to find in the KVS
	 */
	public String keyId;
}
